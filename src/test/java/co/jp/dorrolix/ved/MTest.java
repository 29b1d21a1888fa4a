package co.jp.dorrolix.ved;

import static org.junit.Assert.*;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MTest {
	@Test
	public void launcherShowsStartScreen() {
		M m = Robolectric.buildActivity(M.class).setup().get();
		TextView ver = m.findViewById(R.id.Ver);
		assertTrue(ver.getText().toString(), ver.getText().length() > 0);
	}
}
