/*
 * The start command: runs the app the way its host does. Under Robolectric it launches the
 * manifest's launcher with two stand-in speakers in range, Bluetooth on and the location
 * permission granted, lets the scan run, prints the rows that the app's list shows and writes a
 * picture of the screen to target/discovery.png. It is not a test.
 */
package com.lanretra.discoveryconnect2.standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lanretra.discoveryconnect2.R;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host.bluetoothOn();
        Host.grantLocation();
        new StandInSpeaker("Kitchen Speaker", "00:11:22:33:44:01").advertise();
        new StandInSpeaker("Living Room Speaker", "00:11:22:33:44:02").advertise();

        Activity activity = Host.launch().get();
        RecyclerView list = activity.findViewById(R.id.discovered_devices);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 3);
        Host.idle(200);

        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView line1 = row.findViewById(R.id.text1);
            TextView line2 = row.findViewById(R.id.text2);
            System.out.println(line2 == null ? line1.getText() : "  " + line1.getText() + "  " + line2.getText());
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/discovery.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/discovery.png");
    }
}
