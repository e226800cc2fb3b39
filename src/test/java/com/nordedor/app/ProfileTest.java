/*
 * Robolectric tests of ProfileFragment, reached through MainActivity's bottom bar, running against
 * the Firebase setup that Host.firebase() installs. openProfileTab() fills controller, main and
 * view, and every helper below reads view or main, so it must run before them in each test. Tests
 * seed accounts and documents first, then drive the form by typing into views and clicking, idling
 * so asynchronous auth, Firestore and storage work completes before assertions. Results for
 * screens the fragment starts, such as cropping or Google sign-in, are fed back through answer().
 * closeMain() tears the activity down after each test.
 */
package com.nordedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.nordedor.app.activities.MainActivity;
import com.nordedor.app.feed.ProfileFragment;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** The Profile tab, reached as the app does (MainActivity, bottom-bar tab 4). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private View view;

    /**
     * Reads a user's document through the f/a/b chain shown, idling first so the task has
     * completed when its result is taken.
     */
    private static DocumentSnapshot user(String uid) {
        Task<DocumentSnapshot> read = FirebaseFirestore.f().a("users").a(uid).b();
        Host.idle();
        return read.getResult();
    }

    /**
     * Creates an auth account and its users document with the given isRegularUser flag, then
     * returns the new uid. A regular user must verify their email before login is accepted, as the
     * login test shows; a user created with false logs in directly.
     */
    private String signUp(String email, String password, boolean regular) {
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password).getResult().getUser().getUid();
        FirebaseFirestore.f().a("users").a(uid).set(Map.of("fname", "Ann", "lname", "Lee", "emailAd", email, "isRegularUser", regular));
        return uid;
    }

    @After
    public void closeMain() {
        // The null check covers tests that never opened the tab.
        if (controller != null) controller.pause().stop().destroy(); // leaves EventBus for the next test
    }

    private void openProfileTab() {
        // The activity is created before Firebase state is read by the tab, so tests seed users
        // and posts first.
        controller = Host.main(false);
        main = controller.get();
        ((MeowBottomNavigation) main.findViewById(R.id.bottomNav)).getCellById(4).performClick();
        // Idling lets the fragment transaction for tab 4 commit; before that the tag lookup finds
        // nothing and requireView would throw.
        Host.idle();
        // The fragment is found by the tag held in the profile string resource.
        view = ((ProfileFragment) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.profile))).requireView();
    }

    private void type(int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    private void click(int id) {
        view.findViewById(id).performClick();
        // Idling after the click lets the handler's asynchronous work finish before the caller
        // asserts.
        Host.idle();
    }

    private int shown(int id) {
        return view.findViewById(id).getVisibility();
    }

    private CharSequence error(int id) {
        return ((TextInputLayout) view.findViewById(id)).getError();
    }

    private void assertSnackbar(String text) {
        // Idles first so a snackbar posted by the last action has been added to the window.
        Host.idle();
        List<String> texts = new ArrayList<>();
        collect(main.getWindow().getDecorView(), texts);
        // The collected texts go into the failure message, so a wrong snackbar shows what was
        // there instead.
        assertTrue(texts.toString(), texts.contains(text));
        Host.idleFor(5000); // the bar times out as for a user, so the next shows at once: one queued behind it is held only weakly
    }

    private static void collect(View v, List<String> texts) {
        // Walks the whole view tree depth first, collecting the text of every view with the
        // snackbar text id.
        if (v.getId() == com.google.android.material.R.id.snackbar_text) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
    }

    /** Answers the screen the fragment started for a result. */
    private void answer(int resultCode, Intent data) {
        // Takes the most recent start-for-result the activity recorded; it is null, and the next
        // line throws, when nothing was started.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Sends the result back against that same intent so it reaches the request code the
        // fragment used.
        shadowOf(main).receiveResult(started.intent, resultCode, data);
        Host.idle();
    }

    /**
     * Seven of the user's own posts plus one by someone else: the first page shows the header and
     * 5 posts, scrolling to the end loads the last 2, and a new post arrives live as a ninth row;
     * the other user's post never shows.
     */
    @Test
    public void signedInUserSeesOwnPostsPagedAndLive() {
        Host.firebase();
        String uid = signUp("ann@example.com", "secret1", true);
        FirebaseFirestore store = FirebaseFirestore.f();
        for (int i = 1; i <= 7; i++)
            store.a("posts").a("p" + i).set(Map.of("uid", uid, "time", (long) i, "description", "post " + i));
        store.a("posts").a("other").set(Map.of("uid", "someoneElse", "time", 100L, "description", "not mine"));

        openProfileTab();
        RecyclerView list = view.findViewById(R.id.postRecycler);
        assertEquals(View.VISIBLE, shown(R.id.profileParent));
        assertEquals(View.GONE, shown(R.id.linearSignIn));
        // One header row plus the first page of 5 gives 6.
        assertEquals(6, list.getAdapter().getItemCount()); // user header + first page of 5
        TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.userName);
        assertEquals("Ann Lee", name.getText().toString());

        // Position 5 is the last loaded row, which triggers the next page.
        list.scrollToPosition(5);
        Host.idle();
        assertEquals(8, list.getAdapter().getItemCount()); // second page: posts 2 and 1

        // Adding p8 while the list is open must add a row without reloading, so the count goes
        // from 8 to 9.
        store.a("posts").a("p8").set(Map.of("uid", uid, "time", 8L, "description", "post 8"));
        Host.idle();
        assertEquals(9, list.getAdapter().getItemCount());
    }

    /**
     * A regular user with an unverified email is signed back out after a correct password and
     * stays on the form; once the verification link is followed the same login succeeds.
     */
    @Test
    public void loginHoldsUnverifiedRegularUserAndRejectsWrongPassword() {
        Host.firebase();
        signUp("ann@example.com", "secret1", true);
        FirebaseAuth.getInstance().signOut();
        openProfileTab();
        type(R.id.cEmail, "ann@example.com");
        type(R.id.cPass, "wrong-1");
        click(R.id.signInBtn);
        assertSnackbar("Error : The password is invalid or the user does not have a password.");

        type(R.id.cPass, "secret1");
        click(R.id.signInBtn);
        assertSnackbar("Email verification was sent. Please verify your account first.");
        // No current user means the held login did not leave a session behind.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, shown(R.id.linearSignIn));

        FirebaseAuth.getInstance().followVerificationLink("ann@example.com");
        click(R.id.signInBtn);
        assertEquals("ann@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(View.VISIBLE, shown(R.id.profileParent));
    }

    /**
     * An auth account with no users document gets an error snackbar, and the form comes back with
     * the progress bar hidden.
     */
    @Test
    public void loginWithoutUsersDocumentReturnsToForm() {
        Host.firebase();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        openProfileTab();
        type(R.id.cEmail, "ann@example.com");
        type(R.id.cPass, "secret1");
        click(R.id.signInBtn);
        assertSnackbar("Error please try again.");
        assertEquals(View.VISIBLE, shown(R.id.linearSignIn));
        assertEquals(View.GONE, shown(R.id.progress));
    }

    /**
     * Registration path: with storage permission granted, tapping the sample image starts a square
     * crop screen, whose result is fed back. The form is then submitted, the user is signed out
     * with a verification snackbar, and the saved document points to the full image and to a
     * thumbnail under its own subfolder.
     */
    @Test
    public void registrationUploadsCroppedPictureAndReturnsToLogin() throws Exception {
        Host.firebase();
        // Without this permission the image tap would not lead straight to the crop screen checked
        // below.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openProfileTab();
        click(R.id.signUpBtn);
        click(R.id.userSampleImage);
        Intent cropScreen = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(1, cropScreen.getIntExtra("aspectRatioX", 0));
        assertEquals(1, cropScreen.getIntExtra("aspectRatioY", 0));
        File picture = new File(Host.app().getCacheDir(), "cropped.png");
        // A 400 by 400 PNG stands for what the crop screen returns; the upload size is compared
        // with it below.
        ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "png", picture);
        // Queues the URI the next crop screen will return, before that screen is built.
        CropImageActivity.completeNextCrop(Uri.fromFile(picture));
        // The crop screen is built from the intent the fragment started, so its result carries the
        // crop options the fragment set.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropScreen).setup().get();
        answer(shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        type(R.id.fname, "Anne-Marie");
        type(R.id.lname, "O'Neil");
        type(R.id.email, "anne@example.com");
        type(R.id.passTxt, "secret1");
        type(R.id.confirmPass, "secret1");
        ((CheckBox) view.findViewById(R.id.policyCheckbox)).setChecked(true);
        click(R.id.signUnBtn1);
        Host.idle();

        assertSnackbar("Success! Email verification was sent, please verify your account to log in.");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, shown(R.id.linearSignIn));
        // Signing in here only fetches the uid; registration itself left nobody signed in.
        String uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("anne@example.com", "secret1").getResult().getUser().getUid();
        DocumentSnapshot saved = user(uid);
        assertEquals("Anne-Marie", saved.getString("fname"));
        assertEquals(Boolean.TRUE, saved.getBoolean("isRegularUser"));
        String folder = "/Users Profile Image/" + uid + "/";
        String image = Uri.parse(saved.getString("image")).getPath();
        String thumbnail = Uri.parse(saved.getString("thumbnail")).getPath();
        // The full image sits directly in the uid folder, not in its thumbnail subfolder.
        assertTrue(image, image.contains(folder) && !image.contains(folder + "thumbnail/"));
        assertTrue(thumbnail, thumbnail.contains(folder + "thumbnail/"));
        // The stored full image has the same byte length as the cropped file.
        assertEquals(picture.length(), new File(image).length());

        // A thumbnail upload that fails returns to the form.
        click(R.id.signUpBtn);
        type(R.id.fname, "Bo");
        type(R.id.lname, "Diaz");
        type(R.id.email, "bo@example.com");
        type(R.id.passTxt, "secret1");
        type(R.id.confirmPass, "secret1");
        ((CheckBox) view.findViewById(R.id.policyCheckbox)).setChecked(true);
        // Clicked without idling so the blocking file below is in place before the uploads run.
        view.findViewById(R.id.signUnBtn1).performClick();
        // The new account is already current at this point, so its uid names the storage folder.
        File folder2 = new File(Host.app().getFilesDir(), "firebase-storage/Users Profile Image/" + FirebaseAuth.getInstance().getCurrentUser().getUid());
        // A plain file named thumbnail takes the place of the subfolder the thumbnail upload
        // needs, so that upload fails.
        assertTrue(folder2.mkdirs() && new File(folder2, "thumbnail").createNewFile()); // no folder can be made there
        Host.idle();
        // The processing dialog is dismissed and the registration form is shown again after the
        // failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, shown(R.id.scrollRegistration));
    }

    /**
     * A known email gets the success snackbar; an unknown one shows the auth error text.
     */
    @Test
    public void forgotPasswordSendsResetMail() {
        Host.firebase();
        signUp("ann@example.com", "secret1", true);
        FirebaseAuth.getInstance().signOut();
        openProfileTab();

        type(R.id.cEmail, "ann@example.com");
        click(R.id.forgotPass);
        assertSnackbar("Success! Reset password request was sent to your email.");

        type(R.id.cEmail, "nobody@example.com");
        click(R.id.forgotPass);
        assertSnackbar("Error : There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    /**
     * The policy link opens an ACTION_VIEW intent on the URL held in the policyLink string
     * resource.
     */
    @Test
    public void policyLinkOpens() {
        Host.firebase();
        openProfileTab();
        click(R.id.policy);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(main.getString(R.string.policyLink), opened.getDataString());
    }

    /**
     * Google sign-in while a phone user is signed in: a cancelled result only shows a toast and
     * keeps the phone user; a successful one writes a users document with the Google name, email
     * and photo and keeps the phone number as mobile_number.
     */
    @Test
    public void googleSignInCreatesUserAndMergesPhoneNumber() {
        Host.firebase();
        FirebaseAuth.getInstance().confirmPhoneNumber("+628123456789"); // the splash screen's phone sign-in
        openProfileTab();

        click(R.id.signUpGmailBtn);
        assertTrue(shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName().endsWith("SignInHubActivity"));
        answer(Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        // The toast begins with the numeric SIGN_IN_CANCELLED status code, 12501.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("12501"));
        assertEquals("+628123456789", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());

        click(R.id.signUpGmailBtn);
        answer(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", googleAccount()));

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DocumentSnapshot saved = user(uid);
        assertEquals("Bo", saved.getString("fname"));
        assertEquals("bo@gmail.com", saved.getString("emailAd"));
        assertEquals("https://example.com/bo.png", saved.getString("image"));
        assertEquals("+628123456789", saved.getString("mobile_number"));
        assertEquals(View.VISIBLE, shown(R.id.profileParent));
    }

    /** The account as Play services' sign-in screen sends it across processes: a SafeParcelable read by its CREATOR. */
    private static GoogleSignInAccount googleAccount() {
        // The ID token's middle part is URL-safe base64 of a claims JSON holding the email; the
        // first and last parts are fixed.
        String claims = Base64.encodeToString("{\"email\":\"bo@gmail.com\"}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        // Fields are written by id inside an object header, the layout the CREATOR reads back.
        int header = beginObjectHeader(parcel);
        writeInt(parcel, 1, 3);
        writeString(parcel, 3, "eyJhbGciOiJSUzI1NiJ9." + claims + ".c2ln", false); // ID token
        writeString(parcel, 4, "bo@gmail.com", false);
        writeParcelable(parcel, 6, Uri.parse("https://example.com/bo.png"), 0, false);
        // A time in seconds, one hour after now.
        writeLong(parcel, 8, System.currentTimeMillis() / 1000 + 3600);
        writeString(parcel, 9, "obfuscated-bo", false);
        writeTypedList(parcel, 10, new ArrayList<Scope>(), false);
        writeString(parcel, 11, "Bo", false);
        writeString(parcel, 12, "Diaz", false);
        // Closing the header records the object's total length, which the reader needs to skip to
        // its end.
        finishObjectHeader(parcel, header);
        // Rewinds the parcel so the CREATOR reads from the start.
        parcel.setDataPosition(0);
        return GoogleSignInAccount.CREATOR.createFromParcel(parcel);
    }

    /**
     * Signing out from the menu dialog returns to the login form and drops the post adapter;
     * logging in again must load the pages once, so jitter at the list's end yields header plus 7
     * posts and each post inserted once.
     */
    @Test
    public void menuSignOutReturnsToLoginFormAndSecondLoginPagesOnce() {
        Host.firebase();
        // A user created with isRegularUser false needs no verification, so the second login goes
        // through directly.
        String uid = signUp("ann@example.com", "secret1", false);
        for (int i = 1; i <= 7; i++)
            FirebaseFirestore.f().a("posts").a("p" + i).set(Map.of("uid", uid, "time", (long) i, "description", "post " + i));
        openProfileTab();
        assertEquals(View.VISIBLE, shown(R.id.profileParent));

        shadowOf(main).clickMenuItem(R.id.custom_action_home);
        Host.idle();
        // Item 1 of the menu dialog is sign out.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "sign out"
        Host.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, shown(R.id.linearSignIn));
        assertEquals(View.GONE, shown(R.id.profileParent));
        // A null adapter means the old list is dropped, not reused after the next login.
        assertNull(((RecyclerView) view.findViewById(R.id.postRecycler)).getAdapter());

        type(R.id.cEmail, "ann@example.com");
        type(R.id.cPass, "secret1");
        view.findViewById(R.id.signInBtn).performClick();
        RecyclerView list = view.findViewById(R.id.postRecycler);
        List<Integer> inserted = Host.inserts(() -> list);
        Host.idle();
        // Scrolling to the end and back and forth fires the end-of-list edge more than once before
        // a page lands.
        list.scrollBy(0, 10_000);
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        Host.idle();
        list.scrollToPosition(5);
        Host.idle();
        assertEquals(8, list.getAdapter().getItemCount()); // user header + 7 posts, the second page once
        // Inserted positions 1 to 7 each appear exactly once, in order, so no page was appended
        // twice.
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7), inserted);
    }

    /**
     * Every field check on both forms, then a registration that the auth layer rejects. Empty
     * fields say required, ann@example is an invalid email, and 12345 is too short at five
     * characters. J0hn is rejected for its digit, and secret1 against secret2 marks only the
     * confirm field. An email already in use gives an error snackbar, dismisses the processing
     * dialog and keeps the registration form.
     */
    @Test
    public void formsCheckEveryFieldAndFailedRegistrationReturnsToForm() {
        Host.firebase();
        signUp("john@example.com", "secret1", true);
        FirebaseAuth.getInstance().signOut();
        openProfileTab();

        click(R.id.signInBtn);
        assertEquals("This field is required.", error(R.id.emailTL));
        assertEquals("This field is required.", error(R.id.passTL));
        type(R.id.cEmail, "ann@example");
        type(R.id.cPass, "12345");
        click(R.id.signInBtn);
        assertEquals("Invalid email address.", error(R.id.emailTL));
        assertEquals("Password is too short.", error(R.id.passTL));
        // The reset button runs the same email check as sign-in, so the invalid address is flagged
        // again.
        click(R.id.forgotPass);
        assertEquals("Invalid email address.", error(R.id.emailTL));

        click(R.id.signUpBtn);
        click(R.id.signUnBtn1);
        assertEquals("This field is required.", error(R.id.firstName));
        assertEquals("This field is required.", error(R.id.confirmPassword));
        assertEquals("Please check this first.", ((CheckBox) view.findViewById(R.id.policyCheckbox)).getError());
        type(R.id.fname, "J0hn");
        type(R.id.lname, "Lee");
        type(R.id.email, "john@example.com");
        type(R.id.passTxt, "secret1");
        type(R.id.confirmPass, "secret2");
        click(R.id.signUnBtn1);
        assertEquals("Invalid name.", error(R.id.firstName));
        // The password field itself passes; only the confirm field reports the mismatch.
        assertNull(error(R.id.password));
        assertEquals("Password not match.", error(R.id.confirmPassword));

        type(R.id.fname, "John");
        type(R.id.confirmPass, "secret1");
        ((CheckBox) view.findViewById(R.id.policyCheckbox)).setChecked(true);
        click(R.id.signUnBtn1);
        assertSnackbar("Error : The email address is already in use by another account.");
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // "Processing your request..."
        assertEquals(View.VISIBLE, shown(R.id.scrollRegistration));
    }
}
