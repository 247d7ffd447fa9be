/*
 * Hosts the buy screen. On create it loads the signed-in user from settings. The direct button
 * hides itself and swaps FragmentBuyAccount into the container. showDirectBtn is how the button
 * becomes visible again.
 */
package com.project.xenotictracker;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.project.xenotictracker.fragment.FragmentBuyAccount;
import com.project.xenotictracker.helper.PreferenceHandler;
import com.project.xenotictracker.model.User;
import com.rey.material.widget.Button;

public class MainActivity extends AppCompatActivity {

    public User user;
    private Button btn_direct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Null when no user has been stored.
        user = PreferenceHandler.getUser(this);
        btn_direct = findViewById(R.id.btn_direct);
        btn_direct.setOnClickListener(view -> {
            btn_direct.setVisibility(View.GONE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new FragmentBuyAccount())
                    .addToBackStack(null)
                    .commit();
        });
    }

    public void showDirectBtn() {
        btn_direct.setVisibility(View.VISIBLE);
    }
}
