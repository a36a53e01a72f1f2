/*
 * Inflates a layout, calls initData in onCreate and initViews after inflation, and runs lazyLoad
 * exactly once, after both markPrepared has been called and the view exists, in whichever order
 * those happen. It also reports page start and end to analytics, keyed by the fragment tag.
 */
package com.solvitor.smartzone.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends Fragment {

    protected boolean loaded = false;
    protected boolean prepared = false;
    protected boolean viewCreated = false;

    protected abstract int getLayoutId();
    protected abstract void initViews(View contentView);
    protected abstract void initData();

    public final void markPrepared() {
        prepared = true;
        loadIfReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = getLayoutId();
        // A non-positive layout id produces no view, and viewCreated stays false, so lazyLoad
        // never runs.
        if(layoutId <= 0) {
            return null;
        }

        View contentView = inflater.inflate(layoutId, container, false);

        initViews(contentView);

        viewCreated = true;

        loadIfReady();

        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();
    }

    /**
     * loaded is never reset, so a recreated view does not trigger a second lazyLoad.
     */
    protected void loadIfReady() {
        if(!loaded && prepared && viewCreated) {
            loaded = true;
            lazyLoad();
        }
    }

    protected void lazyLoad() {

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getTag());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getTag());
    }
}
