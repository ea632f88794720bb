package chat.beagle;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import chat.beagle.carrier.CarrierClient;
import chat.beagle.model.RuntimeData;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.xuexiang.xui.XUI;

/**
 * The launcher. It brings up the runtime data, XUI and the Carrier client, and hosts the
 * navigation graph with the bottom menu.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private static MainActivity instance;

    private BottomNavigationView navView;
    private NavController navController;

    public static MainActivity getInstance() {
        return instance;
    }

    /** Runs the task on the main thread: at once when already there, else posted. */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN_HANDLER.post(task);
        }
    }

    public static void toggleBottomMenu(boolean show) {
        runOnMainThread(() -> {
            if (instance != null) {
                instance.navView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // initACache loads the cached state only on its first call, so it runs before init.
        RuntimeData.getInstance().initACache(this);
        RuntimeData.getInstance().init(this);
        XUI.init(getApplication());
        CarrierClient.getInstance(this);

        setContentView(R.layout.activity_main);
        navView = findViewById(R.id.nav_view);
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment);
        navController = navHostFragment.getNavController();
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_recent, R.id.navigation_contacts, R.id.navigation_account,
                R.id.navigation_assets, R.id.navigation_settings, R.id.navigation_meeting).build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);
        Log.d(TAG, "onCreate: user " + RuntimeData.getInstance().getUserId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return NavigationUI.onNavDestinationSelected(item, navController) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        return navController.navigateUp() || super.onSupportNavigateUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
