/*
 * Starts Capacitor's bridge activity with UsbSerialPlugin registered; registration comes before
 * super.onCreate, which builds the bridge.
 */
package si.alnovex.meshtorry;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(UsbSerialPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
