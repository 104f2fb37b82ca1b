/*
 * Renders rows of the lock-device adapter under Robolectric and checks that only the row at the
 * selected index shows a visible marker beside the device name. One row view is fed back as the
 * convert view, so a reused row that kept an earlier selection would fail the checks.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.broadlink.econtrol.plus.R;

/** The lock list marks only the chosen lock, also on a recycled row. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDevcieAdapterTest {

    static {
        // The SDK gets an executor that drops every task, so work it queues while the application
        // starts never runs here.
        FacebookSdk.setExecutor(command -> { });
    }

    @Test
    public void marksOnlyTheChosenLock() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice first = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice second = bluetooth.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(first).setName("Front door");
        shadowOf(second).setName("Back door");
        BluetoothDevcieAdapter adapter = new BluetoothDevcieAdapter(RuntimeEnvironment.getApplication());
        assertEquals(0, adapter.getCount());
        adapter.setLockDevices(Arrays.asList(first, second));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // This int overload sets the selected position, here index 0, before any row is drawn.
        adapter.notifyDataSetChanged(0);
        View row = adapter.getView(0, null, parent);
        assertEquals("Front door", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_selected).getVisibility());

        adapter.notifyDataSetChanged(1);
        // The earlier row is passed back as the convert view, so it must be reset to INVISIBLE
        // once the selection has moved to index 1.
        row = adapter.getView(0, row, parent);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.iv_selected).getVisibility());
        row = adapter.getView(1, row, parent);
        assertEquals("Back door", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_selected).getVisibility());
    }
}
