/*
 * Screen that sets its layout in setRootView, then sets its title and back control in initWidght.
 * In onCreate it finds the RecyclerView and gives it a LinearLayoutManager.
 */
package com.minonix.iportal.my;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;

public class PersonalCenterActivity extends SudyActivity {

    private RecyclerView personalItemRecycler;


    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_personal_center);
    }

    @Override
    protected void initWidght() {
        super.initWidght();

        setTitleName(getString(R.string.mine));
        setTitleBack(true, 0);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();

    }

    /**
     * A LinearLayoutManager built from only a context lays rows out vertically.
     */
    private void initView() {
        personalItemRecycler = (RecyclerView) findViewById(R.id.personal_item);
        personalItemRecycler.setLayoutManager(new LinearLayoutManager(this));
    }
}
