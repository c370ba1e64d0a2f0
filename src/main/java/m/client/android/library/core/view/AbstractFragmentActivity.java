package m.client.android.library.core.view;

import androidx.fragment.app.FragmentActivity;

/**
 * Fragment 를 쓰는 프레임워크 화면의 기본 Activity
 */
public abstract class AbstractFragmentActivity extends FragmentActivity implements ParameterActivity {
}
