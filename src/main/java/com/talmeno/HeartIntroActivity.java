package com.talmeno;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.belbera.astroguru.R;
import com.belbera.astroguru.utils.PermissionUtils;

/**
 * Explains the measurement, asks for the camera and starts HeartRateMonitor.
 */
public class HeartIntroActivity extends AppCompatActivity {

    /**
     * onRequestPermissionsResult only handles this code; any other is passed to super.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heart_intro);

        findViewById(R.id.heart_intro_start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the permission is already granted the monitor starts at once, with no
                // dialog.
                if (PermissionUtils.checkPermission(HeartIntroActivity.this, Manifest.permission.CAMERA)) {
                    startMonitor();
                } else {
                    ActivityCompat.requestPermissions(HeartIntroActivity.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults, from an interrupted request, counts as a denial and shows the
        // toast.
        if (requestCode == CAMERA_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startMonitor();
        } else if (requestCode == CAMERA_PERMISSION_REQUEST) {
            Toast.makeText(this, getString(R.string.heart_camera_permission), Toast.LENGTH_LONG).show();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void startMonitor() {
        startActivity(new Intent(this, HeartRateMonitor.class));
    }
}
