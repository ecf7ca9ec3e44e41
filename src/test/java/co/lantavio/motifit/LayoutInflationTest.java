/*
 * Inflates fragment_help under Robolectric and checks that the website button shows the
 * help_visit_website string, so the layout, its ids and its strings resolve together through R.
 */
package co.lantavio.motifit;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A plain Application replaces the app's own, so none of its startup code runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutInflationTest {

    @Test
    public void helpLayoutInflatesThroughGeneratedR() {
        Application app = RuntimeEnvironment.getApplication();
        View view = LayoutInflater.from(app).inflate(R.layout.fragment_help, null);
        Button website = view.findViewById(R.id.btnHelpVisitWebsite);
        assertEquals(app.getString(R.string.help_visit_website), website.getText().toString());
    }
}
