/*
 * Backs a grid of the user's devices, drawn from a list supplied by MainActivity, and keeps a
 * separate list of the devices the user has picked. toggleSelection adds or removes a device, then
 * notifies the grid so that getView redraws each row's checkbox and activated state from that
 * selection. getSelected returns the live list, so callers see and share the adapter's own state.
 */
package br.tv.ole.oletv.adapters;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import br.tv.ole.core.entities.MyDevice;
import br.tv.ole.oletv.MainActivity;
import br.tv.ole.oletv.R;

import java.util.ArrayList;
import java.util.List;

public final class MyDevicesGridAdapter extends BaseAdapter {
    private final MainActivity mainActivity;
    private final List<MyDevice> myDevices;
    /**
     * Membership uses contains and remove, so MyDevice equality decides it; toggling the same
     * device twice leaves it unselected.
     */
    private final ArrayList<MyDevice> selected = new ArrayList<>();
    private final Handler handler = new Handler();

    public MyDevicesGridAdapter(MainActivity mainActivity, List<MyDevice> myDevices){
        this.mainActivity = mainActivity;
        this.myDevices = myDevices;
    }

    public void toggleSelection(final MyDevice myDevice){
        // Devices with hardware authentication and the current device cannot be selected
        if(myDevice.getHasHardwareAuthentication()){
            return;
        }
        // The device whose id matches the current authentication is the one running the app and is
        // never added.
        final String deviceId = mainActivity.getAuthentication().getDeviceId();
        if(myDevice.getId().equals(deviceId)){
            return;
        }
        if(selected.contains(myDevice)){
            selected.remove(myDevice);
        }
        else{
            selected.add(myDevice);
        }
        // Redraws the visible rows so their checkboxes follow the new selection.
        notifyDataSetChanged();
    }

    public ArrayList<MyDevice> getSelected() {
        return selected;
    }

    @Override
    public int getCount() {
        return myDevices.size();
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public MyDevice getItem(int i) {
        // An index at or past the end returns null instead of throwing.
        if(i < myDevices.size()){
            return myDevices.get(i);
        }
        return null;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final MyDevice myDevice = myDevices.get(i);
        // A recycled row still holds the previous device's state, so every field below is set
        // again on each call.
        if(view == null) {
            view = mainActivity.getLayoutInflater().inflate(R.layout.item_my_devices, viewGroup, false);
        }
        // The row's device is stored as its tag, so code holding only the view can read it.
        view.setTag(myDevice);

        final CheckBox checkBox = view.findViewById(R.id.checkBox);
        final TextView brand = view.findViewById(R.id.myDeviceBrand);
        final TextView model = view.findViewById(R.id.myDeviceModel);
        final TextView serial = view.findViewById(R.id.myDeviceSerial);
        final TextView activation = view.findViewById(R.id.myDeviceActivation);

        // Hardware-authenticated devices get a disabled checkbox; the current device stays enabled
        // here, but toggleSelection still refuses it.
        checkBox.setEnabled(!myDevice.getHasHardwareAuthentication());
        checkBox.setChecked(selected.contains(myDevice));
        brand.setText(myDevice.getBrand());
        model.setText(myDevice.getModel());
        serial.setText(myDevice.getSerial());
        activation.setText(myDevice.getDate());

        view.setActivated(selected.contains(myDevice));
        return view;
    }
}
