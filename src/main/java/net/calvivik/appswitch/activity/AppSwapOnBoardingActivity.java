/*
 * Walks a new user through three permission pages in a ViewPager: drawing over other apps, usage
 * access and contacts. Creating the activity also queues the app, pinyin, normalize and catalog
 * services. Each page is a PermissionFragment built from its section number. Its call-to-action
 * opens the matching system screen or permission request. Its skip button moves to the next page
 * or, on the last one, opens SettingsActivity and ends the flow. Contact permission results come
 * back to the activity, which stores the contact action and starts contact loading.
 */
package net.calvivik.appswitch.activity;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.service.AppLoaderService;
import net.calvivik.appswitch.service.ContactLoaderService;
import net.calvivik.appswitch.service.GetCatalogService;
import net.calvivik.appswitch.service.NormalizeService;
import net.calvivik.appswitch.service.PinyinService;
import net.calvivik.appswitch.service.QueuedIntentService;
import net.calvivik.appswitch.util.ContextUtils;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.PermissionUtils;
import net.calvivik.appswitch.util.UiUtils;

public class AppSwapOnBoardingActivity extends AppCompatActivity  {

    private ViewPager viewPager;
    private AppSwapOnBoardingActivity.PermissionPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);

        pagerAdapter = new AppSwapOnBoardingActivity.PermissionPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        // These are queued before any permission is granted, so loading runs while the user is
        // still on the pages.
        QueuedIntentService.schedule(AppLoaderService.class);
        QueuedIntentService.schedule(PinyinService.class);
        QueuedIntentService.schedule(NormalizeService.class);
        QueuedIntentService.schedule(GetCatalogService.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result with code 202, from the overlay settings, is looked at, and only on API 23
        // or later, where Settings.canDrawOverlays exists.
        if (requestCode == 202 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 12 is the one the contacts page uses for its permission request.
            case 12:

                // Starting from the current grant state means a permission granted earlier still
                // counts even if it was not part of this request.
                boolean hasContact = PermissionUtils.hasReadPermission(this);
                boolean hasCall = PermissionUtils.hasCallPermission(this);

                // permissions and grantResults are parallel arrays; continue skips the CALL_PHONE
                // test for an entry already matched as READ_CONTACTS.
                for (int i = 0; i < grantResults.length; i++) {
                    if (permissions[i].equals(Manifest.permission.READ_CONTACTS)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            hasContact = true;
                            continue;
                        }
                    }
                    if (permissions[i].equals(Manifest.permission.CALL_PHONE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            hasCall = true;
                        }
                    }
                }

                // Nothing is stored unless contacts can be read. If contacts can be read but calls
                // cannot, the action becomes "text"; for example, READ_CONTACTS granted and
                // CALL_PHONE denied yields "text".
                if (hasContact) {
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("contact_action", hasCall ? "call" : "text").commit();
                    QueuedIntentService.schedule(ContactLoaderService.class, "ContactLoaderService.ACTION_RELOAD", null, false);
                    ContactLoaderService.registerContactObserver(getApplicationContext());
                }
        }
    }

    /**
     * A generic permission page whose permission is chosen only by the "section_number" argument,
     * so the fragment can be rebuilt from its arguments alone.
     */
    public static final class PermissionFragment extends Fragment {

        /**
         * Section numbers start at 1: 1 is overlay, 2 is usage access, 3 is contacts. Any other
         * number leaves the layout defaults, with only the skip button wired.
         */
        public static net.calvivik.appswitch.activity.AppSwapOnBoardingActivity.PermissionFragment
        newInstance(int sectionNumber) {
            net.calvivik.appswitch.activity.AppSwapOnBoardingActivity.PermissionFragment fragment = new net.calvivik.appswitch.activity.AppSwapOnBoardingActivity.PermissionFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.page_permission, container, false);
            Button skip = (Button) rootView.findViewById(R.id.not_now);
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The container passed to onCreateView is the ViewPager hosting the page,
                    // which this cast relies on.
                    ViewPager viewPager = (ViewPager) container;
                    int current = viewPager.getCurrentItem();
                    viewPager.getAdapter();
                    // Index 2 is the third and last page, so skipping there leaves on-boarding for
                    // SettingsActivity instead of moving on.
                    if (current == 2) {
                        Intent intent = new Intent(container.getContext(), SettingsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The container's context may be a wrapper, so the hosting Activity is
                        // searched for. Without one, the skip is only logged and nothing moves.
                        Activity activity = ContextUtils.findContext(container.getContext(), Activity.class);
                        if (activity != null) {
                            UiUtils.startIntent(activity, intent);
                            activity.finish();
                        } else {
                            ExceptionLogger.log(new RuntimeException("Context is not an activity ? " + container.getContext()));
                        }
                    } else {
                        viewPager.setCurrentItem(current + 1);
                    }
                }
            });
            if(getArguments().getInt("section_number") == 1) {
                SimpleDraweeView image = (SimpleDraweeView) rootView.findViewById(R.id.image);
                image.setImageURI(Uri.parse("asset:///draw_others_app.png"));
                Button cta = (Button) rootView.findViewById(R.id.cta);
                cta.setText(R.string.permission_settings);
                TextView description = (TextView) rootView.findViewById(R.id.description);
                TextView action = (TextView) rootView.findViewById(R.id.action);
                description.setText(R.string.permission_draw_app_description);
                action.setText(R.string.permission_draw_app_action);
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The package URI opens this app's overlay setting directly, and code 202
                        // matches the check in the activity's onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + v.getContext().getPackageName()));
                        startActivityForResult(intent, 202);
                    }
                };
                image.setOnClickListener(onClickListener);
                cta.setOnClickListener(onClickListener);
            } else if(getArguments().getInt("section_number") == 2) {
                SimpleDraweeView image = (SimpleDraweeView) rootView.findViewById(R.id.image);
                image.setImageURI(Uri.parse("asset:///usage_stats.png"));
                Button cta = (Button) rootView.findViewById(R.id.cta);
                cta.setText(R.string.permission_settings);
                TextView description = (TextView) rootView.findViewById(R.id.description);
                TextView action = (TextView) rootView.findViewById(R.id.action);
                description.setText(R.string.permission_usage_stats_description);
                action.setText(R.string.permission_usage_stats_action);
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens usage access settings with code 101, the same code the sort screen
                        // uses for this settings page.
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        startActivityForResult(intent, 101);
                    }
                };
                image.setOnClickListener(onClickListener);
                cta.setOnClickListener(onClickListener);
            } else if(getArguments().getInt("section_number") == 3) {
                SimpleDraweeView image = (SimpleDraweeView) rootView.findViewById(R.id.image);
                image.setImageURI(Uri.parse("asset:///contacts.png"));
                Button cta = (Button) rootView.findViewById(R.id.cta);
                cta.setText(R.string.permission_contact);

                TextView description = (TextView) rootView.findViewById(R.id.description);
                TextView action = (TextView) rootView.findViewById(R.id.action);
                description.setText(R.string.permission_contact_description);
                action.setText(R.string.permission_contact_action);

                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a hosting Activity the click does nothing, since both paths
                        // below need it.
                        Activity activity = ContextUtils.findContext(container.getContext(), Activity.class);
                        if (activity != null) {
                            int readContact = ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.READ_CONTACTS);
                            int callPhone = ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.CALL_PHONE);
                            // When both permissions are already held no dialog is needed. The
                            // steps for a granted result run here with "call" as the action, and
                            // on-boarding ends.
                            if ((readContact == PackageManager.PERMISSION_GRANTED) && (callPhone == PackageManager.PERMISSION_GRANTED)) {
                                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("contact_action", "call").commit();
                                QueuedIntentService.schedule(ContactLoaderService.class, "ContactLoaderService.ACTION_RELOAD", null, false);
                                ContactLoaderService.registerContactObserver(activity.getApplicationContext());
                                activity.finish();
                            } else {
                                // Only missing permissions are requested, for example just
                                // CALL_PHONE when contacts are already readable. The request goes
                                // through the activity, so the result reaches its
                                // onRequestPermissionsResult under code 12.
                                List<String> permsToRequest = new ArrayList<String>();
                                if (readContact != PackageManager.PERMISSION_GRANTED) {
                                    permsToRequest.add(Manifest.permission.READ_CONTACTS);
                                }
                                if (callPhone != PackageManager.PERMISSION_GRANTED) {
                                    permsToRequest.add(Manifest.permission.CALL_PHONE);
                                }
                                ActivityCompat.requestPermissions(activity, permsToRequest.toArray(new String[permsToRequest.size()]), 12);
                            }
                        }
                    }
                };
                image.setOnClickListener(onClickListener);
                cta.setOnClickListener(onClickListener);
            }
            return rootView;
        }

    }


    /**
     * Maps pager positions 0 to 2 to section numbers 1 to 3.
     */
    public final class PermissionPagerAdapter extends FragmentPagerAdapter {

        public PermissionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return AppSwapOnBoardingActivity.PermissionFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // overlay, usage access, contacts
            return 3;
        }

    }
}
