package com.evrerex.timemango.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evsatix.timemango2.MainActivity;

/**
 * Asks over the lock screen whether to keep the delayed alarm time of group p_id. Yes folds the
 * delay into the stored times, no resets the offsets of t_id. Either way it then does what its
 * callers skip when they show it: other apps get their audio back and MainActivity is started if
 * it is not running.
 */
public class ConfirmPopup extends Activity {
    private String package_name = "com.evsatix.timemango2";
    int p_id = 0;
    int t_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        p_id = getIntent().getIntExtra("p_id", 0);
        t_id = getIntent().getIntExtra("t_id", 0);
        AlarmUtil.file_log(this, "ConfirmPopup::onCreate() p_id=" + p_id + ",t_id=" + t_id);
        setContentView(getResources().getIdentifier("confirm_popup", "layout", package_name));

        findViewById(getResources().getIdentifier("confirm_yes_btn", "id", package_name)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmUtil.reWriteTimeDelay(ConfirmPopup.this, p_id);
                close();
            }
        });
        findViewById(getResources().getIdentifier("confirm_no_btn", "id", package_name)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmUtil.changeAlarmSnoozeTime(ConfirmPopup.this, t_id, 0, 0);
                close();
            }
        });
    }

    void close() {
        AlarmUtil.abandonOtherApp(this);
        if (!AlarmUtil.checkMainActivity(this, "com.evsatix.timemango2.MainActivity")) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // 뒤로가기 버튼을 막음
    }
}
