/*
 * Checks the widget host without a loadable widget. WidgetClassLoader.newWidget, given a
 * WidgetContext for app 203, must return a TextView carrying the fallback notice. Starting an
 * activity through that context must start WidgetActivityWraper instead, with the target class
 * name and app id in extras alongside the caller's own extras. The wrapper must finish itself when
 * launched.
 */
package com.minonix.iportal.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.widget.WidgetClassLoader;
import com.minonix.iportal.widget.WidgetContext;
import com.minonix.mobile.widget.WidgetActivityWraper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Home widgets of an installed app (widget/): as far as the host goes. WidgetClassLoader reads the
 * app's widgets.jar from the device path /data/data/com.minonix.iportal/files/apps/&lt;appId&gt;/ and
 * loads it as dex, which a JVM can't: the widget falls back to its notice, and a widget page that
 * a widget opens is bridged to WidgetActivityWraper, which closes without the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void widgetsFallBackAndTheirPagesGoThroughTheWrapper() throws Exception {
        // As the home adapter makes it: around the screen, for the app that owns the widget.
        WidgetContext context = new WidgetContext(Robolectric.buildActivity(Activity.class).setup().get(), "203");
        // The returned view is cast to TextView, so a widget that actually loaded would fail here
        // rather than at the text comparison.
        assertEquals("无法加载此窗口部件。", ((TextView) WidgetClassLoader.newWidget(context, "com.campus.card.BalanceView")).getText().toString());

        // A widget opens one of its pages with its own extras.
        context.startActivity(new Intent().setClassName("com.campus.card", "com.campus.card.BalanceActivity").putExtra("cardNo", "2023001"));
        // The started component is the wrapper, not the widget's own class, and the original
        // target travels in the extras.
        Intent bridged = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetActivityWraper.class.getName(), bridged.getComponent().getClassName());
        assertEquals("com.campus.card.BalanceActivity", bridged.getStringExtra(WidgetContext.COM_MINONIX_ACTIVITY_CLASS_NAME));
        assertEquals("203", bridged.getStringExtra(WidgetContext.COM_MINONIX_ACTIVITY_APPID));
        // An extra set by the widget comes through unchanged next to the two host extras.
        assertEquals("2023001", bridged.getStringExtra("cardNo"));
        Activity page = AppRun.launch(WidgetActivityWraper.class, bridged);
        // isFinishing shows that the wrapper closed itself during launch because the page could
        // not be loaded.
        assertTrue(page.isFinishing());
    }
}
