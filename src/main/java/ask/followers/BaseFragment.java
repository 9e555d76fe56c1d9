/*
 * Fragment base that casts its host activity to LoginActivity or MainActivity, so the host must be
 * of the type cast. runUI forwards to the host only while the fragment is added.
 */
package ask.followers;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BaseFragment extends Fragment {

    public Local getLocal() {
        return new Local(getActivity());
    }

    public LoginActivity getBaseActivity() {
        return (LoginActivity) getActivity();
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    public void runUI(Runnable r) {
        if (isAdded()) {
            getBaseActivity().runUI(r);
        }
    }

    public void logEvent(String event) {
        FirebaseAnalytics.getInstance(getActivity()).logEvent(event, null);
    }
}
