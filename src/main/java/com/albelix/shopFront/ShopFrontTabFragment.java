/*
 * Puts a PlayListFragment for the module into its page container and holds three feature flags for
 * the bottom navigation. The flags have no effect inside this class; other code writes them
 * through the setters and reads them through the getters. newInstance stores the module under
 * BaseActivity.MODULE_PARCEL_KEY, and the base fragment's getModule reads it back; the module's
 * id, as text, becomes the shop front id.
 */
package com.albelix.shopFront;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.albelix.gsActivity.extend.ActivityBaseFragment;
import com.albelix.module.Module;
import com.albelix.module.ShopFrontModule;
import com.albelix.point.R;
import com.albelix.utils.BaseActivity;

import org.parceler.Parcels;

/**
 * The shop-front module's screen: the play list of the shop front whose id is the module's, over a
 * bottom navigation whose items the play list shows or hides by the server's flags. Its host adds it
 * under {@link PlayListFragment#PLAYLIST_TAB_FRAGMENT_NAME}, the tag that the play list finds it by.
 */
public class ShopFrontTabFragment extends ActivityBaseFragment {
    /**
     * Not private, so other classes of the package can reach it directly.
     */
    BottomNavigationView bottomNavigationView;
    /**
     * All three flags stay false until their setter is called.
     */
    private boolean completedWorkoutsEnabled;
    private boolean favouritesEnabled;
    private boolean recentlyViewedEnabled;

    public static ShopFrontTabFragment newInstance(Module module) {
        ShopFrontTabFragment fragment = new ShopFrontTabFragment();
        Bundle args = new Bundle();
        // Passing ShopFrontModule.class makes Parceler use that class's wrapper even though the
        // parameter is typed as Module.
        args.putParcelable(BaseActivity.MODULE_PARCEL_KEY, Parcels.wrap(ShopFrontModule.class, module));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shop_front_tab_fragment, container, false);
        bottomNavigationView = view.findViewById(R.id.bottom_navigation);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only on first creation: after a recreation, the child fragment manager restores the play
        // list itself, and replacing it again would discard its state.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.shop_front_page,
                    PlayListFragment.newInstance(getModule(), String.valueOf(getModule().getId()))).commit();
        }
    }

    public boolean isCompletedWorkoutsEnabled() {
        return completedWorkoutsEnabled;
    }

    public void setCompletedWorkoutsEnabled(boolean completedWorkoutsEnabled) {
        this.completedWorkoutsEnabled = completedWorkoutsEnabled;
    }

    public boolean isFavouritesEnabled() {
        return favouritesEnabled;
    }

    public void setFavouritesEnabled(boolean favouritesEnabled) {
        this.favouritesEnabled = favouritesEnabled;
    }

    public boolean isRecentlyViewedEnabled() {
        return recentlyViewedEnabled;
    }

    public void setRecentlyViewedEnabled(boolean recentlyViewedEnabled) {
        this.recentlyViewedEnabled = recentlyViewedEnabled;
    }
}
