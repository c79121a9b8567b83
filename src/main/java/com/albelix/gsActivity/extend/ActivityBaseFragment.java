package com.albelix.gsActivity.extend;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.albelix.module.Module;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.KinesisEventLog;

import org.parceler.Parcels;

/**
 * Base of a module's page that sits in a screen: its module comes in the argument
 * "Module_PARCEL_KEY"; the progress wheel and the title are the screen's.
 */
public class ActivityBaseFragment extends Fragment {

    /** The page has loaded and shows. */
    public void pageDidLoad() {
    }

    protected void userDidClickOnLoginButton() {
    }

    public Module getModule() {
        return getArguments() == null ? null : Parcels.unwrap(getArguments().getParcelable(BaseActivity.MODULE_PARCEL_KEY));
    }

    public void updateRefreshColor(SwipeRefreshLayout swipeRefreshLayout) {
        ((BaseActivity) requireActivity()).updateRefreshColor(swipeRefreshLayout);
    }

    public void hideProgressWheel(boolean animated) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).hideProgressWheel(animated);
        }
    }

    public void setTitle(String title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /** A new event for this page's module. */
    public KinesisEventLog getEventLogger() {
        KinesisEventLog eventLogger = new KinesisEventLog();
        Module module = getModule();
        if (module != null) {
            eventLogger.addHeaderParam("moduleId", module.getId());
            eventLogger.addHeaderParam("moduleName", module.getName());
        }
        return eventLogger;
    }
}
