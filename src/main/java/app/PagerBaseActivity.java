package app;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the pager screens (StartActivity, AdbSetupActivity).
 */
public class PagerBaseActivity extends AppCompatActivity {
}
