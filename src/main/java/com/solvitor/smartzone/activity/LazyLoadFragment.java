/*
 * Gates BaseFragment's lazy loading on visibility. lazyLoad runs once, only after startLoading
 * marks the fragment visible and the inherited loaded, prepared and viewCreated flags allow it.
 */
package com.solvitor.smartzone.activity;

/**
 * 延迟加载基类
 */
public abstract class LazyLoadFragment extends BaseFragment {
    private boolean isVisibleToUser = false;  // 对用户是否可见，如果为否，不加载数据
    private boolean isLoading = false; // 正在加载中，等待加载

    public void startLoading() {
        isVisibleToUser = true;
        isLoading = true;
        loadIfReady();
    }

    public void stopLoading() {
        // Clears only this flag; visibility and loaded stay set, so lazyLoad will not run again.
        isLoading = false;
    }

    public boolean isLoadingActive() {
        return isLoading;
    }

    @Override
    protected void loadIfReady() {
        if(!loaded && prepared && viewCreated && isVisibleToUser) {
            loaded = true;
            lazyLoad();
        }
    }
}
