package br.com.solnonia.rpffm;

import android.app.Application;
import android.widget.AutoCompleteTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void stopService() {
        ServiceHost.stop();
    }

    @Test
    public void launchSelectsStationZeroAndStartsServicoInTheForeground() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();

        assertEquals(0, app.getSharedPreferences("tiporadio", 0).getInt("tipoSelecionado", -1));
        assertEquals("Opção gravada com sucesso", ShadowToast.getTextOfLatestToast());
        AutoCompleteTextView selector = activity.findViewById(R.id.autoCompleteTextView);
        assertEquals(app.getResources().getStringArray(R.array.radiosNome_array)[0], selector.getText().toString());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        ShadowService service = shadowOf(ServiceHost.service());
        assertNotNull(service.getLastForegroundNotification());
    }
}
