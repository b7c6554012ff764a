package com.garbevia.bestring.kds.signin;

import static com.garbevia.bestring.kds.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbevia.bestring.kds.Host;
import com.garbevia.bestring.kds.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private SignInActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.up();
    }

    private void launch() {
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class).setup();
        activity = controller.get();
    }

    private void submit(String first, String second) {
        ((EditText) activity.findViewById(R.id.field1)).setText(first);
        ((EditText) activity.findViewById(R.id.field2)).setText(second);
        activity.findViewById(R.id.submit).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void companyWithSeveralEventsAsksWhichEvent() {
        launch();
        assertEquals(activity.getString(R.string.kds_label_company), text(R.id.label1));
        submit("harbour", "harbour-pass");
        await("the event step", () -> shown(R.id.choices));
        assertEquals(activity.getString(R.string.kds_which_event), text(R.id.headline));
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.choices)).getChildCount());
    }
}
