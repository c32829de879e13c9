package gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tmb.wifi.locater.R;

/**
 * Multi-choice dialog listing the device's configured networks below a leading "select all" entry.
 */
public class ImportExport extends DialogFragment {

    public static ImportExport newInstance(String title) {
        ImportExport fragment = new ImportExport();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = getArguments().getString("title");

        final List<CharSequence> items = new ArrayList<>();

        items.add("Alle auswaehlen");

        WifiManager wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // getConfiguredNetworks gives null while Wi-Fi is off; the dialog then lists no networks.
        List<WifiConfiguration> configuredNetworks = wifi.getConfiguredNetworks();
        final List<WifiConfiguration> savedWifis = configuredNetworks != null ? configuredNetworks : new ArrayList<WifiConfiguration>();

        for (int i = 0; i < savedWifis.size(); i++) {
            // Configured SSIDs are wrapped in double quotes. Dropping the first and last character
            // removes them, e.g. "\"Home\"" (length 6) becomes Home.
            items.add(savedWifis.get(i).SSID.subSequence(1, (savedWifis.get(i).SSID.length()-1)));
        }

        // Holds dialog positions, not list indexes. Position p is savedWifis index p-1 because of
        // the select-all row at 0.
        final ArrayList mSelectedItems = new ArrayList();  // Where we track the selected items


        // Set the dialog title
        builder.setTitle(title)
                // Specify the list array, the items to be selected by default (null for none),
                // and the listener through which to receive callbacks when items are selected
                .setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), null,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                // Unchecking removes by Integer.valueOf so the list matches the
                                // value. remove(int) would remove by index instead.
                                if (isChecked) {
                                    // If the user checked the item, add it to the selected items
                                    Log.d("wifi", "Checked: " + which);

                                    if (which == 0) {
                                        // wenn "alle" ausgewaehlt wurde dann
                                        // wird keine andere Auswahl getroffen
                                    } else {
                                        mSelectedItems.add(which);
                                        // which-1 undoes the offset of the select-all row.
                                        Log.d("wifi", "Checked Wifi: " + savedWifis.get(which-1).SSID);
                                    }
                                } else if (mSelectedItems.contains(which)) {
                                    // Else, if the item is already in the array, remove it
                                    mSelectedItems.remove(Integer.valueOf(which));
                                    Log.d("wifi", "Un-Checked: " + which);
                                }
                            }
                        });

        // Set the action buttons
        builder.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                for (int i = 0; i < savedWifis.size(); i++) {

                    for (int j = 0; j < mSelectedItems.size(); j++) {

                        if (i + 1 == (int) mSelectedItems.get(j)) {

                            Log.d("wifi", "___> " + savedWifis.get(i).SSID);

                        }
                    }

                }

            }
        });

        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog
            }
        });



        // Create the AlertDialog object and return it
        return builder.create();
    }



}
