/*
 * Shows two sets of network details from DeviceData: the first has status, IP, MAC, netmask,
 * gateway and DNS, and the second adds an SSID. onAttach creates the disposable container and the
 * view model before onCreateView runs. onCreateView looks up every TextView and then binds.
 * Binding paints the current snapshot and subscribes to the Repository stream, whose updates reach
 * setUI on the main thread. Subscriptions are cleared in both onDestroyView and onDetach.
 */
package com.lanretra.discoveryconnect2.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanretra.discoveryconnect2.R;
import com.lanretra.discoveryconnect2.data.DeviceData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class EthernetFragment extends Fragment {
    private static final String TAG = "EthernetFragment";

    private View view;
    private TextView status, ipAddress, macAddress, netmask, defaultGateway, dnsServer;

    private TextView status2, ssid, ipAddress2, macAddress2, netmask2, defaultGateway2, dnsServer2;

    private CompositeDisposable mCompositeDisposable;
    private EthernetViewModel mViewModel;

    public static EthernetFragment getInstance() {
        return new EthernetFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_ethernet, container, false);

        status = view.findViewById(R.id.status);
        ipAddress = view.findViewById(R.id.ip_address);
        macAddress = view.findViewById(R.id.mac_address);
        netmask = view.findViewById(R.id.netmask);
        defaultGateway = view.findViewById(R.id.default_gateway);
        dnsServer = view.findViewById(R.id.dns_server);

        ipAddress.setPaintFlags(ipAddress.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
        ipAddress.setOnClickListener(view -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ipAddress.getText())));
        });

        status2 = view.findViewById(R.id.status2);
        ssid = view.findViewById(R.id.ssid);
        ipAddress2 = view.findViewById(R.id.ip_address2);
        macAddress2 = view.findViewById(R.id.mac_address2);
        netmask2 = view.findViewById(R.id.netmask2);
        defaultGateway2 = view.findViewById(R.id.default_gateway2);
        dnsServer2 = view.findViewById(R.id.dns_server2);

        ipAddress2.setPaintFlags(ipAddress2.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
        ipAddress2.setOnClickListener(view -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + ipAddress2.getText())));
        });

        // Binding comes after all lookups because setUI writes to every TextView field at once.
        bindViewModel();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // clear() in unbindViewModel leaves this container reusable, so a later onCreateView can
        // add a new subscription to the same instance.
        mCompositeDisposable = new CompositeDisposable();
        mViewModel = new EthernetViewModel(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView binds again for the next view
        unbindViewModel();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // If onDestroyView already cleared the container, this second clear finds nothing left to
        // dispose.
        unbindViewModel();
    }

    private void bindViewModel() {
        // Painting the snapshot first fills the views before the stream's first emission arrives.
        setUI(mViewModel.getDeviceData());
        mCompositeDisposable.add(mViewModel.getUI()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setUI));
    }

    private void unbindViewModel() {
        mCompositeDisposable.clear();
    }

    /**
     * Every field is written on each emission, so this needs the views from onCreateView;
     * subscriptions are cleared in onDestroyView, which stops calls once those views are gone.
     */
    public void setUI(DeviceData ui) {
        status.setText(ui.getStatus());
        ipAddress.setText(ui.getIpAddress());
        macAddress.setText(ui.getMacAddress());
        netmask.setText(ui.getNetmask());
        defaultGateway.setText(ui.getDefaultGateway());
        dnsServer.setText(ui.getDnsServer());

        status2.setText(ui.getStatus2());
        ssid.setText(ui.getSsid());
        ipAddress2.setText(ui.getIpAddress2());
        macAddress2.setText(ui.getMacAddress2());
        netmask2.setText(ui.getNetmask2());
        defaultGateway2.setText(ui.getDefaultGateway2());
        dnsServer2.setText(ui.getDnsServer2());
    }
}
