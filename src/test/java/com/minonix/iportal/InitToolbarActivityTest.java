package com.minonix.iportal;

import android.app.Application;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Every screen's title bar: the title and right text a screen sets show above its layout, a menu
 * item reaches onMenuItemClick, and the back icon closes the screen; a screen without toolbar
 * gets its layout alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InitToolbarActivityTest {

    public static class TitledActivity extends InitToolbarActivity {
        int clickedItem;

        @Override
        protected void setRootView() {
            super.setRootView();
            FrameLayout content = new FrameLayout(this);
            content.setId(R.id.layout_for_replace);
            setContentView(content);
        }

        @Override
        protected void initWidght() {
            super.initWidght();
            setTitleName("关于我们");
            setTitleBack(true, 0);
            setTitleRightText("保存");
            showTitleRes(R.id.title_share_gray);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            clickedItem = item.getItemId();
            return super.onMenuItemClick(item);
        }
    }

    public static class BareActivity extends TitledActivity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            isNeedToolbar = false;
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void titleBarShowsAboveLayoutAndBackCloses() {
        TitledActivity activity = Robolectric.buildActivity(TitledActivity.class).setup().get();
        assertEquals("关于我们", ((TextView) activity.findViewById(R.id.title_name)).getText().toString());
        TextView right = (TextView) activity.findViewById(R.id.title_rightTv);
        assertEquals(View.VISIBLE, right.getVisibility());
        assertNotNull(activity.findViewById(R.id.layout_for_replace));

        Menu menu = ((Toolbar) activity.findViewById(R.id.title_name).getParent()).getMenu();
        assertTrue(menu.findItem(R.id.title_share_gray).isVisible());
        menu.performIdentifierAction(R.id.title_share_gray, 0);
        assertEquals(R.id.title_share_gray, activity.clickedItem);

        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.title_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenWithoutToolbarHasOnlyItsLayout() {
        BareActivity activity = Robolectric.buildActivity(BareActivity.class).setup().get();
        assertNull(activity.findViewById(R.id.title_name));
        assertNotNull(activity.findViewById(R.id.layout_for_replace));
    }
}
