/*
 * Shows a native list dialog from React Native and reports the tapped entry back to JavaScript as
 * an event. show builds a dialog from the map entries of the items array, stores those entries in
 * a field, and replaces any dialog it showed before. The tap handler looks up the chosen entry in
 * that field and passes it to selectItem, which emits onItemSelect. hide dismisses the current
 * dialog.
 */
package com.elberen;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

class RNListPickerManager extends ReactContextBaseJavaModule {
    /**
     * Entries from the most recent show call, in the same order as the dialog labels, so a tapped
     * position indexes straight into this list.
     */
    private ArrayList<HashMap<String,Object>> items;
    private AlertDialog _dialog;

    public RNListPickerManager(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void show(ReadableMap args) {

        Activity activity = getCurrentActivity();

        // Without a current activity or an items array nothing is shown and no event is ever sent.
        if (activity == null || !args.hasKey("items") || args.getArray("items") == null) {
            return;
        }

        ArrayList<Object> listItems = args.getArray("items").toArrayList();
        String[] itemLabels = new String[listItems.size()];
        ArrayList<HashMap<String,Object>> _items = new ArrayList<>();

        for (int i = 0; i < listItems.size(); i++) {
            Object item = listItems.get(i);
            // Entries that are not maps are skipped, so they get no entry in _items or the labels.
            if (!(item instanceof HashMap)) {
                continue;
            }
            HashMap<String,Object> obj = (HashMap<String,Object>) item;
            // Labels are written at _items.size() rather than i, so they stay packed: for entries
            // map, number, map the labels land at 0 and 1 and slot 2 stays null.
            itemLabels[_items.size()] = (String)obj.get("label");
            _items.add(obj);
        }
        items = _items;

       String title = args.getString("title");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

       // Copying to _items.size() trims the unused tail, so in that example the dialog gets two
       // labels and no null entry.
       builder.setTitle(title).setCancelable(true).setItems(Arrays.copyOf(itemLabels, _items.size()), (dialog, which) -> {
            selectItem(items.get(which));
       });

        // Dismissing first keeps at most one dialog from this module on screen, because _dialog is
        // about to lose its reference to the old one.
        if (_dialog != null) {
            _dialog.dismiss();
        }
        _dialog = builder.create();

        _dialog.show();


    }

    @ReactMethod
    public void hide() {
       if (_dialog != null) {
           _dialog.dismiss();
       }

    }

    private void selectItem(HashMap<String,Object> item) {
        ReactApplicationContext reactContext = getReactApplicationContext();
        if (reactContext.hasActiveCatalystInstance()) {
            WritableMap eventData = Arguments.createMap();
            WritableMap obj = Arguments.createMap();
            obj.putString("label", (String)item.get("label"));
            // Only a Double or a String identifier is copied into the event; any other type leaves
            // the identifier key out of the payload.
            Object identifier = item.get("identifier");
            if (identifier instanceof Double) {
               obj.putDouble("identifier", (Double)identifier);
            } else if (identifier instanceof String) {
               obj.putString("identifier", (String)identifier);
            }

            eventData.putMap("itemSelected", obj);

            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("onItemSelect", eventData);
        }
    }

    @Override
    public String getName() {
        return "RNListPicker";
    }
}
