/*
 * Shows one of three screens (a login form, a registration form, or the signed-in user's own
 * posts) by switching the visibility of three containers, with a progress bar covering network
 * work. Login by email and password or by a Google account leads to initPosts. Registration
 * creates the account, optionally uploads a cropped profile picture plus a smaller JPEG thumbnail,
 * writes the user's fields through saveUserData, sends a verification email and signs out again.
 * initPosts loads a first page of posts into postList, then fetches further pages from the
 * lastPostSnapshot cursor when the list reaches its bottom. It also keeps a snapshot listener that
 * applies later additions, edits and removals to the same list. postList, lastPostSnapshot and the
 * page flags are shared by these loaders, and onDetach or a SessionUpdateStatus event without a
 * user tears that state down.
 */
package com.nordedor.app.feed;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.nordedor.app.R;
import com.nordedor.app.adapters.PostFeedAdapter;
import com.nordedor.app.models.Post;
import com.nordedor.app.models.SessionUpdateStatus;
import com.nordedor.app.utils.TextSanitizer;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends Fragment {
    private final FirebaseFirestore firestore = FirebaseFirestore.f();
    /**
     * Formats the current time, down to milliseconds, in the device's default locale. The result
     * names one registration upload, and the same string is reused for its thumbnail so both files
     * share a name in different folders.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE-MMM-dd-yyyy-HH-mm-ss-SSS");
    /**
     * Set only by a successful crop result and read only by the register button. Null means no
     * picture was chosen, and registration then skips both uploads and writes no image fields.
     */
    private Uri selectedImageUri;
    /**
     * Cursor for the next page: loadMorePosts does nothing while it is null. It is set to the last
     * document of the first page and of every non-empty later page, and cleared when the session
     * ends.
     */
    private DocumentSnapshot lastPostSnapshot;
    private TextInputLayout loginEmailLayout;
    private TextInputLayout loginPasswordLayout;
    private TextInputLayout firstNameLayout;
    private TextInputLayout lastNameLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayout confirmPasswordLayout;
    private LinearLayoutManager postLayoutManager;
    private TextInputEditText loginEmailInput;
    private TextInputEditText loginPasswordInput;
    private TextInputEditText firstNameInput;
    private TextInputEditText lastNameInput;
    private TextInputEditText emailInput;
    private TextInputEditText passwordInput;
    private TextInputEditText confirmPasswordInput;
    private ProgressBar progressBar;
    private GoogleSignInClient googleSignInClient;
    private CircleImageView userImage;
    private ScrollView registrationScroll;
    private ScrollView loginScroll;
    private RecyclerView postRecycler;
    private PostFeedAdapter postAdapter;
    private RelativeLayout profileParent;
    private AppCompatCheckBox policyCheckBox;
    private AppCompatTextView noContentText;
    /**
     * Holds the most recent page query. initPosts and loadMorePosts each rebuild it before running
     * it.
     */
    private Query postQuery;
    /**
     * Stays true until the first page has been fully added to postList. The snapshot listener
     * ignores ADDED changes while it is true.
     * A failed first page also sets it false.
     */
    private boolean isFirstPage = true;
    /** True until the listener's first snapshot, which reports every existing post as ADDED. */
    private boolean isFirstSnapshot;
    /** True while a next-page query is running, so further bottom scrolls start no second one. */
    private boolean isLoading;
    /**
     * Kept so the snapshot listener can be removed in onDetach and when the session ends.
     * Otherwise its callbacks would keep changing postList and the adapter.
     */
    private ListenerRegistration postListener;
    /**
     * Non-cancelable dialog shown while registration runs. It is dismissed by showRegistrationForm
     * on failure, by saveUserData after the user write succeeds, or by onDetach.
     */
    private AlertDialog loadingDialog;
    private final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    /**
     * One list instance shared with PostFeedAdapter, so every change here must be followed by a
     * notify call. The first page and later pages append to it, while the snapshot listener
     * inserts at the front, replaces or removes entries.
     */
    private final List<Post> postList = new ArrayList<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result can arrive after the fragment lost its context. Returning here keeps toasts and
        // views from being touched without one.
        if (getContext() == null) return;

        // Request code 1 is the one startGoogleSignIn passes to startActivityForResult. The
        // storage permission request also uses 1, but its answer goes to
        // onRequestPermissionsResult instead.
        if (requestCode == 1) {
            try {
                // getResult(ApiException.class) rethrows a failed or cancelled sign-in as
                // ApiException, which the catch below turns into a toast. Only a returned account
                // goes on to the credential exchange.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);

                if (account == null) {
                    // A null account after a successful result is not expected. It is reported to
                    // Crashlytics as a non-fatal and the user sees a generic error.
                    Crashlytics.logException(new Throwable("GoogleSignInAccount went null"));
                    Toast.makeText(getContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
                } else {
                    signInWithGoogleAccount(account);
                }
            } catch (ApiException e) {
                // Google Sign In failed, update UI.
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                Log.w("Posts", "Google sign in failed", e);
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Any result code other than OK or the cropper's error code, such as a cancel, falls
            // through both branches and keeps the previously chosen picture.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                // Stored for the register button, which uploads this file. The circle image
                // previews it right away.
                selectedImageUri = result.getUri();
                userImage.setImageURI(selectedImageUri);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // getError carries the cropper's failure, and its message is shown to the user.
                Snackbar.make(userImage, "Error: " + result.getError().getMessage(), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Builds every view reference, wires all click handlers and then picks the first screen.
        // Each handler reads the fields assigned here, so the findViewById calls must run before
        // any listener can fire.
        final View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // The ID token requested here is what signInWithGoogleAccount turns into a credential. The
        // server auth code and email are requested with the same web client id resource.
        GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getResources().getString(R.string.default_web_client_id));

        gso = gso.requestServerAuthCode(getResources().getString(R.string.default_web_client_id));

        gso = gso.requestEmail();

        GoogleSignInOptions googleSignInOptions = gso.build();
        googleSignInClient = GoogleSignIn.getClient(container.getContext(), googleSignInOptions);

        progressBar = view.findViewById(R.id.progress);

        loginEmailLayout = view.findViewById(R.id.emailTL);
        loginPasswordLayout = view.findViewById(R.id.passTL);

        firstNameLayout = view.findViewById(R.id.firstName);
        lastNameLayout = view.findViewById(R.id.lastName);

        emailLayout = view.findViewById(R.id.emailAddress);

        passwordLayout = view.findViewById(R.id.password);
        confirmPasswordLayout = view.findViewById(R.id.confirmPassword);

        loginScroll = view.findViewById(R.id.linearSignIn);
        registrationScroll = view.findViewById(R.id.scrollRegistration);

        profileParent = view.findViewById(R.id.profileParent);

        loginEmailInput = view.findViewById(R.id.cEmail);
        loginPasswordInput = view.findViewById(R.id.cPass);

        firstNameInput = view.findViewById(R.id.fname);
        lastNameInput = view.findViewById(R.id.lname);
        emailInput = view.findViewById(R.id.email);
        passwordInput = view.findViewById(R.id.passTxt);
        confirmPasswordInput = view.findViewById(R.id.confirmPass);

        AppCompatButton signUpGmailButton = view.findViewById(R.id.signUpGmailBtn);
        AppCompatButton signUpButton = view.findViewById(R.id.signUpBtn);
        AppCompatButton signInButton = view.findViewById(R.id.signInBtn);
        AppCompatButton registerButton = view.findViewById(R.id.signUnBtn1);

        userImage = view.findViewById(R.id.userSampleImage);

        postRecycler = view.findViewById(R.id.postRecycler);
        noContentText = view.findViewById(R.id.noContent);

        AppCompatTextView logInText = view.findViewById(R.id.logIn);
        AppCompatTextView policyText = view.findViewById(R.id.policy);
        AppCompatTextView forgotPassText = view.findViewById(R.id.forgotPass);

        policyCheckBox = view.findViewById(R.id.policyCheckbox);

        logInText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        policyText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Opens the policy link with ACTION_VIEW. Any exception from startActivity, for example
        // when no app handles the link, becomes a toast instead of a crash.
        policyText.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.policyLink))));
            } catch (Exception e) {
                Toast.makeText(container.getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // Only a current user with a non-null, non-empty email goes straight to the post list. A
        // signed-out user, or an account with no email, gets the login form.
        if (firebaseAuth.getCurrentUser() != null && firebaseAuth.getCurrentUser().getEmail() != null && !firebaseAuth.getCurrentUser().getEmail().isEmpty()) {
            try {
                initPosts();
            } catch (Exception e) {
                Toast.makeText(container.getContext(), "Something went wrong please try again later.", Toast.LENGTH_SHORT).show();

                Crashlytics.logException(e);

                progressBar.setVisibility(View.GONE);

                registrationScroll.setVisibility(View.GONE);

                profileParent.setVisibility(View.GONE);

                loginScroll.setVisibility(View.VISIBLE);
                animateView(loginScroll, Techniques.FadeInUp);
            }
        } else {
            progressBar.setVisibility(View.GONE);

            registrationScroll.setVisibility(View.GONE);

            profileParent.setVisibility(View.GONE);

            loginScroll.setVisibility(View.VISIBLE);
            animateView(loginScroll, Techniques.FadeInUp);
        }

        // Validates both fields independently, so both errors can show at once; valid stays true
        // only if no check failed. Because the password checks run last, an invalid password takes
        // focus even when the email is also invalid.
        signInButton.setOnClickListener(v -> {
            hideKeyboard(v);

            loginEmailInput.clearFocus();
            loginPasswordInput.clearFocus();

            loginEmailLayout.setError(null);
            loginPasswordLayout.setError(null);

            boolean valid = true;

            // A null Editable skips both checks for that field and leaves valid unchanged. Only a
            // non-null empty or malformed value marks the form invalid.
            if (loginEmailInput.getText() != null && loginEmailInput.getText().toString().isEmpty()) {
                valid = false;

                loginEmailInput.requestFocus();
                loginEmailLayout.setError("This field is required.");

                animateView(loginEmailLayout, Techniques.Wobble);
            } else if (loginEmailInput.getText() != null && isInvalidEmail(loginEmailInput.getText().toString())) {
                valid = false;

                loginEmailInput.requestFocus();
                loginEmailLayout.setError("Invalid email address.");

                animateView(loginEmailLayout, Techniques.Wobble);
            }

            if (loginPasswordInput.getText() != null && loginPasswordInput.getText().toString().isEmpty()) {
                valid = false;

                loginPasswordInput.requestFocus();
                loginPasswordLayout.setError("This field is required.");

                animateView(loginPasswordLayout, Techniques.Wobble);
            } else if (loginPasswordInput.getText() != null && isPasswordTooShort(loginPasswordInput.getText().toString())) {
                valid = false;

                loginPasswordInput.requestFocus();
                loginPasswordLayout.setError("Password is too short.");

                animateView(loginPasswordLayout, Techniques.Wobble);
            }

            if (valid) {
                // INVISIBLE keeps the form's layout space while the progress bar shows, and every
                // failure path below restores it to VISIBLE.
                progressBar.setVisibility(View.VISIBLE);
                loginScroll.setVisibility(View.INVISIBLE);

                firebaseAuth.signInWithEmailAndPassword(loginEmailInput.getText().toString(), loginPasswordInput.getText().toString()).addOnSuccessListener(authResult -> {

                    // A success result with no user is treated as a failure, and the form is
                    // restored.
                    if (authResult.getUser() == null) {
                        Snackbar.make(view, "Something went wrong please try again.", Snackbar.LENGTH_LONG).show();

                        progressBar.setVisibility(View.GONE);
                        loginScroll.setVisibility(View.VISIBLE);
                        return;
                    }

                    // After authentication the code runs the lookup chained from the users string
                    // and the uid. Whether login proceeds depends on the snapshot that lookup
                    // returns.
                    firestore.a(getString(R.string.users)).a(authResult.getUser().getUid()).b().addOnSuccessListener(documentSnapshot -> {

                        if (documentSnapshot == null) {
                            Snackbar.make(view, "Error please try again.", Snackbar.LENGTH_LONG).show();

                            progressBar.setVisibility(View.GONE);
                            loginScroll.setVisibility(View.VISIBLE);
                            return;
                        }

                        // Login continues only when a() on the returned snapshot is true.
                        // Otherwise the else branch below shows an error and restores the form,
                        // leaving the auth session as it is.
                        if (documentSnapshot.a()) {
                            try {
                                // saveUserData writes this flag as true for every account it
                                // creates. A null or false value skips the verification check.
                                Boolean isRegularUser = documentSnapshot.b(getString(R.string.isRegularUser));

                                // An unverified email-and-password account is sent a fresh
                                // verification mail and signed out in both outcomes, so it can
                                // never reach the post list before verifying.
                                if (isRegularUser != null && isRegularUser && !authResult.getUser().isEmailVerified()) {
                                    authResult.getUser().sendEmailVerification().addOnSuccessListener(aVoid -> {

                                        firebaseAuth.signOut();

                                        Snackbar.make(view, "Email verification was sent. Please verify your account first.", Snackbar.LENGTH_LONG).show();

                                        progressBar.setVisibility(View.GONE);
                                        loginScroll.setVisibility(View.VISIBLE);
                                    }).addOnFailureListener(e -> {
                                        firebaseAuth.signOut();

                                        Snackbar.make(view, "Something went wrong please contact your service provider.", Snackbar.LENGTH_LONG).show();

                                        progressBar.setVisibility(View.GONE);
                                        loginScroll.setVisibility(View.VISIBLE);
                                    });
                                    return;
                                }

                                // The login fields are cleared only on the path that goes on to
                                // the post list.
                                loginEmailInput.setText(null);
                                loginPasswordInput.setText(null);
                            } catch (Exception e) {
                                Snackbar.make(view, "Something went wrong please contact your service provider.", Snackbar.LENGTH_LONG).show();

                                progressBar.setVisibility(View.GONE);
                                loginScroll.setVisibility(View.VISIBLE);
                                return;
                            }

                            try {
                                initPosts();
                            } catch (Exception ignored) {
                            }
                        } else {
                            Snackbar.make(view, "Error please try again.", Snackbar.LENGTH_LONG).show();

                            progressBar.setVisibility(View.GONE);
                            loginScroll.setVisibility(View.VISIBLE);
                        }
                    }).addOnFailureListener(e -> {
                        Snackbar.make(view, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();

                        progressBar.setVisibility(View.GONE);
                        loginScroll.setVisibility(View.VISIBLE);
                    });
                }).addOnFailureListener(e -> {
                    Snackbar.make(view, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();

                    progressBar.setVisibility(View.GONE);
                    loginScroll.setVisibility(View.VISIBLE);
                });
            }
        });

        // Switches to registration. animateView hides loginScroll with GONE once FadeOutLeft ends,
        // and the registration form is made visible immediately so its fade-in is seen.
        signUpButton.setOnClickListener(v -> {

            hideKeyboard(v);

            animateView(loginScroll, Techniques.FadeOutLeft);

            animateView(registrationScroll, Techniques.FadeIn);
            registrationScroll.setVisibility(View.VISIBLE);
        });

        // Mirror of the sign-up switch: registration fades out and ends GONE, and the login form
        // becomes visible.
        logInText.setOnClickListener(v -> {
            hideKeyboard(v);

            animateView(registrationScroll, Techniques.FadeOutLeft);

            animateView(loginScroll, Techniques.FadeIn);
            loginScroll.setVisibility(View.VISIBLE);
        });

        // From API 23 the storage read permission must be granted at runtime. Request code 1 is
        // answered in onRequestPermissionsResult, which opens the cropper if the permission was
        // granted.
        userImage.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(container.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                } else {
                    openImageCropper();
                }
            } else {
                openImageCropper();
            }
        });

        // Password reset reuses the login email field and the same two email checks. The password
        // field is neither validated nor cleared.
        forgotPassText.setOnClickListener(v -> {
            loginEmailInput.clearFocus();

            loginEmailLayout.setError(null);

            boolean valid = true;

            if (loginEmailInput.getText() != null && loginEmailInput.getText().toString().isEmpty()) {
                valid = false;

                loginEmailInput.requestFocus();
                loginEmailLayout.setError("This field is required.");

                animateView(loginEmailLayout, Techniques.Wobble);
            } else if (loginEmailInput.getText() != null && isInvalidEmail(loginEmailInput.getText().toString())) {
                valid = false;

                loginEmailInput.requestFocus();
                loginEmailLayout.setError("Invalid email address.");

                animateView(loginEmailLayout, Techniques.Wobble);
            }

            if (valid) {
                progressBar.setVisibility(View.VISIBLE);
                loginScroll.setVisibility(View.INVISIBLE);

                // The success snackbar only means the reset request was accepted. The form is
                // shown again in both outcomes.
                firebaseAuth.sendPasswordResetEmail(loginEmailInput.getText().toString()).addOnSuccessListener(aVoid -> {
                    progressBar.setVisibility(View.GONE);
                    loginScroll.setVisibility(View.VISIBLE);

                    Snackbar.make(view, "Success! Reset password request was sent to your email.", Snackbar.LENGTH_LONG).show();
                }).addOnFailureListener(e -> {
                    progressBar.setVisibility(View.GONE);
                    loginScroll.setVisibility(View.VISIBLE);

                    Snackbar.make(view, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();
                });
            }
        });

        signUpGmailButton.setOnClickListener(v -> {
            hideKeyboard(v);

            startGoogleSignIn();
        });

        // All errors are cleared first, then every field is checked even after an earlier failure,
        // so the user sees every problem in one pass. The last failing check (the policy box when
        // unchecked) ends up with focus.
        registerButton.setOnClickListener(v -> {
            hideKeyboard(v);

            firstNameInput.clearFocus();
            lastNameInput.clearFocus();

            emailInput.clearFocus();

            passwordInput.clearFocus();
            confirmPasswordInput.clearFocus();

            policyCheckBox.clearFocus();

            firstNameLayout.setError(null);

            passwordLayout.setError(null);

            lastNameLayout.setError(null);

            emailLayout.setError(null);
            confirmPasswordLayout.setError(null);

            policyCheckBox.setError(null);

            boolean valid = true;

            // Each name must be non-empty and then match isInvalidName's pattern. For example,
            // "Anne-Marie" passes, while "R2" fails with "Invalid name.".
            if (firstNameInput.getText() != null && firstNameInput.getText().toString().isEmpty()) {
                valid = false;

                firstNameInput.requestFocus();
                firstNameLayout.setError("This field is required.");

                animateView(firstNameLayout, Techniques.Wobble);
            } else if (firstNameInput.getText() != null && isInvalidName(firstNameInput.getText().toString())) {
                valid = false;

                firstNameInput.requestFocus();
                firstNameLayout.setError("Invalid name.");

                animateView(firstNameLayout, Techniques.Wobble);
            }

            if (lastNameInput.getText() != null && lastNameInput.getText().toString().isEmpty()) {
                valid = false;

                lastNameInput.requestFocus();
                lastNameLayout.setError("This field is required.");

                animateView(lastNameLayout, Techniques.Wobble);
            } else if (lastNameInput.getText() != null && isInvalidName(lastNameInput.getText().toString())) {
                valid = false;

                lastNameInput.requestFocus();
                lastNameLayout.setError("Invalid name.");

                animateView(lastNameLayout, Techniques.Wobble);
            }

            if (emailInput.getText() != null && emailInput.getText().toString().isEmpty()) {
                valid = false;

                emailInput.requestFocus();
                emailLayout.setError("This field is required.");

                animateView(emailLayout, Techniques.Wobble);
            } else if (emailInput.getText() != null && isInvalidEmail(emailInput.getText().toString())) {
                valid = false;

                emailInput.requestFocus();
                emailLayout.setError("Invalid email address.");

                animateView(emailLayout, Techniques.Wobble);
            }

            if (passwordInput.getText() != null && passwordInput.getText().toString().isEmpty()) {
                valid = false;

                passwordInput.requestFocus();
                passwordLayout.setError("This field is required.");

                animateView(passwordLayout, Techniques.Wobble);
            } else if (passwordInput.getText() != null && isPasswordTooShort(passwordInput.getText().toString())) {
                valid = false;

                passwordInput.requestFocus();
                passwordLayout.setError("Password is too short.");

                animateView(passwordLayout, Techniques.Wobble);
            }

            if (confirmPasswordInput.getText() != null && confirmPasswordInput.getText().toString().isEmpty()) {
                valid = false;

                confirmPasswordInput.requestFocus();
                confirmPasswordLayout.setError("This field is required.");

                animateView(confirmPasswordLayout, Techniques.Wobble);
            } else if (passwordInput.getText() != null && confirmPasswordInput.getText() != null && !passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
                valid = false;

                confirmPasswordInput.requestFocus();
                confirmPasswordLayout.setError("Password not match.");

                animateView(confirmPasswordLayout, Techniques.Wobble);
            }

            if (!policyCheckBox.isChecked()) {
                valid = false;

                policyCheckBox.requestFocus();
                policyCheckBox.setError("Please check this first.");

                animateView(policyCheckBox, Techniques.Wobble);
            }

            if (valid) {
                // The dialog builder needs a context; without one the click does nothing and no
                // progress UI is shown.
                if (getContext() == null) return;
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("Processing your request...");
                builder.setCancelable(false);
                loadingDialog = builder.show();

                progressBar.setVisibility(View.VISIBLE);
                registrationScroll.setVisibility(View.INVISIBLE);

                // After creating the account, the new user is the current user. That uid names the
                // storage folder below, and a failure here, such as an address already registered,
                // restores the form.
                firebaseAuth.createUserWithEmailAndPassword(emailInput.getText().toString(), passwordInput.getText().toString()).addOnSuccessListener(authResult -> {

                    // With a picture chosen, the steps are strictly ordered: upload the full file,
                    // fetch its download URL, decode a downsampled local copy, upload it as a JPEG
                    // thumbnail, fetch that URL, then call saveUserData with both URLs. Any
                    // failing step shows a snackbar and restores the form.
                    if (selectedImageUri != null) {

                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        // inSampleSize 2 halves both dimensions when decoding, so a 1000x1000 crop
                        // becomes a 500x500 bitmap with a quarter of the pixels.
                        options.inSampleSize = 2;

                        final StorageReference imageRef = FirebaseStorage.getInstance().getReference().child("Users Profile Image").child(firebaseAuth.getCurrentUser().getUid());

                        // Formatted once, so the full image and the thumbnail (under the thumbnail
                        // child folder) get the same file name.
                        final String fileName = dateFormat.format(new Date());

                        final UploadTask uploadTask = imageRef.child(fileName).putFile(selectedImageUri);
                        uploadTask.addOnCompleteListener(task -> {

                            // Each nested null check guards the next dereference of the upload
                            // result, its metadata and its reference. Every missing level ends in
                            // the same generic snackbar and showRegistrationForm.
                            if (task.isSuccessful()) {
                                if (task.getResult() != null) {
                                    if (task.getResult().getMetadata() != null) {
                                        if (task.getResult().getMetadata().getReference() != null) {

                                            task.getResult().getMetadata().getReference().getDownloadUrl().addOnSuccessListener(imageUri -> {

                                                // The download URL can arrive after the fragment
                                                // lost its context. Returning here skips decoding
                                                // and uploading the thumbnail for a detached
                                                // fragment.
                                                if (getContext() == null) return;

                                                if (selectedImageUri.getPath() == null) {
                                                    Snackbar.make(view, "Error : Something went wrong please try again.", Snackbar.LENGTH_LONG).show();

                                                    showRegistrationForm();
                                                    return;
                                                }

                                                // decodeFile treats the path part of
                                                // selectedImageUri as a filesystem path, and the
                                                // options above apply the half-size sampling.
                                                Bitmap photo = BitmapFactory.decodeFile(new File(selectedImageUri.getPath()).getAbsolutePath(), options);

                                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                // Quality 50 of 100 trades image detail for a
                                                // smaller thumbnail upload.
                                                photo.compress(Bitmap.CompressFormat.JPEG, 50, stream);

                                                byte[] byteArray = stream.toByteArray();

                                                imageRef.child(getResources().getString(R.string.thumbnail)).child(fileName).putBytes(byteArray).addOnSuccessListener(thumbnailSnapshot -> {

                                                    if (thumbnailSnapshot.getMetadata() == null || thumbnailSnapshot.getMetadata().getReference() == null) {
                                                        Snackbar.make(view, "Error : Something went wrong please try again.", Snackbar.LENGTH_LONG).show();

                                                        showRegistrationForm();
                                                        return;
                                                    }

                                                    // The thumbnail URL goes first and the full image
                                                    // URL second, matching saveUserData's parameter
                                                    // order. The names and email are read from the form
                                                    // at this moment, and false selects the
                                                    // verify-then-sign-out path.
                                                    thumbnailSnapshot.getMetadata().getReference().getDownloadUrl().addOnSuccessListener(thumbnail -> saveUserData(thumbnail, imageUri, firstNameInput.getText().toString(), lastNameInput.getText().toString(), emailInput.getText().toString(), authResult.getUser(), false)).addOnFailureListener(e -> {
                                                        Snackbar.make(view, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();

                                                        showRegistrationForm();
                                                    });
                                                }).addOnFailureListener(e -> {
                                                    Snackbar.make(view, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();

                                                    showRegistrationForm();
                                                });
                                            }).addOnFailureListener(e -> {
                                                Snackbar.make(view, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();

                                                showRegistrationForm();
                                            });
                                        } else {
                                            Snackbar.make(view, "Error : Something went wrong please try again.", Snackbar.LENGTH_LONG).show();

                                            showRegistrationForm();
                                        }
                                    } else {
                                        Snackbar.make(view, "Error : Something went wrong please try again.", Snackbar.LENGTH_LONG).show();

                                        showRegistrationForm();
                                    }
                                } else {
                                    Snackbar.make(view, "Error : Something went wrong please try again.", Snackbar.LENGTH_LONG).show();

                                    showRegistrationForm();
                                }
                            } else {
                                if (task.getException() != null) {
                                    Snackbar.make(view, "Error : " + task.getException().getMessage(), Snackbar.LENGTH_LONG).show();

                                    showRegistrationForm();
                                }
                            }
                        });

                        uploadTask.addOnFailureListener(e -> {
                            Snackbar.make(view, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();

                            showRegistrationForm();
                        });
                    } else {
                        // Without a picture both URIs are null, so saveUserData writes no image
                        // fields.
                        saveUserData(null, null, firstNameInput.getText().toString(), lastNameInput.getText().toString(), emailInput.getText().toString(), authResult.getUser(), false);
                    }
                }).addOnFailureListener(e -> {

                    Snackbar.make(view, "Error : " + e.getMessage(), Snackbar.LENGTH_LONG).show();

                    showRegistrationForm();
                });
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        // Pairs with the registration in onStart. Afterwards, session events no longer reach a
        // detached fragment.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // Removing the listener stops change callbacks from editing postList and notifying a
        // detached adapter.
        if (postListener != null) postListener.remove();

        if (postRecycler != null) postRecycler.setAdapter(null);

        // Clearing the adapter first and then asking the layout manager to recycle children on
        // detach releases the item views along with the fragment.
        if (postLayoutManager != null) postLayoutManager.setRecycleChildrenOnDetach(true);

        // The dialog is made cancelable and dismissed so none stays shown over the departing
        // fragment.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.setCancelable(true);
            loadingDialog.dismiss();
        }

        super.onDetach();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SessionUpdateStatus status) {
        if (!status.userExist) {
            registrationScroll.setVisibility(View.GONE);

            profileParent.setVisibility(View.GONE);

            loginScroll.setVisibility(View.VISIBLE);
            animateView(loginScroll, Techniques.FadeInUp);

            // The adapter is detached before the list is cleared, and the listener is removed
            // before its reference is dropped, so no stale callback can touch the new state.
            postRecycler.setAdapter(null);
            postList.clear();
            if (postAdapter != null) postAdapter.notifyDataSetChanged();
            if (postListener != null) postListener.remove();
            postListener = null;
            lastPostSnapshot = null;
            postAdapter = null;
            postQuery = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 1) { // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (getContext() != null)
                    Toast.makeText(getContext(), "Permission granted.", Toast.LENGTH_LONG).show();
                openImageCropper();
            } else {
                if (getContext() != null) showPermissionDenied(getContext(), userImage);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) return;

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener((v, keyCode, event) -> {

            // Only ACTION_UP of back is consumed, returning true. Every other key and action
            // returns false and is handled normally.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                if (postRecycler.canScrollVertically(-1)) {
                    postRecycler.smoothScrollToPosition(0);
                } else {
                    if (getActivity() != null) getActivity().onBackPressed();
                }
                return true;
            }

            return false;
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Fetches the page after lastPostSnapshot and appends it. The cursor must have been set by an
     * earlier non-empty page, and isLoading blocks overlapping calls from repeated bottom-scroll
     * events until the query completes.
     */
    private void loadMorePosts() {
        if (lastPostSnapshot != null && firebaseAuth.getCurrentUser() != null) {
            if (isLoading) return;
            isLoading = true;

            // Built like the first-page query in initPosts, with lastPostSnapshot as an extra
            // argument so the results continue from the previous page.
            postQuery = firestore.a(getResources().getString(R.string.posts)).a(getString(R.string.uid), firebaseAuth.getCurrentUser().getUid()).orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING).a(lastPostSnapshot).a(5L);

            Log.wtf("LOOK", firebaseAuth.getCurrentUser().getUid());

            postQuery.a().addOnCompleteListener(task -> {
                // Cleared before the result is examined, so a failed or empty page still lets the
                // next bottom scroll try again.
                isLoading = false;

                if (task.isSuccessful()) {
                    // An empty page changes nothing, including the cursor, so reaching the bottom
                    // again reruns the same query.
                    if (task.getResult() != null && !task.getResult().isEmpty()) {
                        // The last entry of this page becomes the cursor for the next call.
                        lastPostSnapshot = task.getResult().b().get(task.getResult().size() - 1);

                        for (DocumentSnapshot document : task.getResult()) {
                            Post post = document.toObject(Post.class);
                            // Documents that convert to null are skipped and never reach the list.
                            if (post == null) continue;

                            // The value from d() is given to withId. The snapshot listener later
                            // compares d() of each changed document against DocumentID to find the
                            // same post.
                            post = post.withId(document.d());

                            postList.add(post);

                            postAdapter.notifyItemInserted(postList.size());

                            Log.i("Posts", "Data fetched from " + (document.e().a() ? "Local" : "Server") + "\n" + document.b());
                        }
                    }
                } else {
                    // The error is shown only while the fragment is attached and has a context.
                    if (!isDetached() && getContext() != null)
                        Toast.makeText(getContext(), "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void startGoogleSignIn() {
        // Request code 1 routes the chosen account back to onActivityResult.
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 1);
    }

    /**
     * Sets up the post screen: it resets the page flags, installs the bottom-scroll listener,
     * creates the adapter on postList, runs the first-page query and attaches the change listener,
     * then swaps the visible container to the profile. The query and listener results arrive
     * later, asynchronously.
     */
    private void initPosts() {
        if (getContext() == null) return;

        isFirstPage = true;
        isFirstSnapshot = true;

        // Set on recycler scroll listener
        postRecycler.clearOnScrollListeners();
        // clearOnScrollListeners just above keeps repeated initPosts calls, after each login, from
        // stacking listeners that would each call loadMorePosts.
        postRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false once the list is at its bottom. This runs on
                // every scroll event there; loadMorePosts skips those while a page is loading.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!isDetached() && getContext() != null) loadMorePosts();
                }
            }
        });

        // A missing user or missing arguments stops setup after the scroll listener is installed,
        // but before the adapter, queries or screen switch. Only a Crashlytics non-fatal records
        // it.
        if (firebaseAuth.getCurrentUser() == null) {
            Crashlytics.logException(new Throwable("Current user went null at initialItems()"));
            return;
        }

        Bundle bundle = getArguments();

        if (bundle == null) {
            Crashlytics.logException(new Throwable("Argument went null in Profile class"));
            return;
        }

        // The adapter receives the same postList instance plus the current uid and the isTarget
        // argument, which defaults to false when the key is absent.
        postAdapter = new PostFeedAdapter(getContext(), postList, true, true, firebaseAuth.getCurrentUser().getUid(), bundle.getBoolean(getString(R.string.isTarget), false));

        postLayoutManager = new LinearLayoutManager(getContext());

        postRecycler.setLayoutManager(postLayoutManager);
        postRecycler.setAdapter(postAdapter);
        // Fixed size skips relayout when items change. The recycler keeps five off-screen views
        // cached and pools at most five recycled views of view type 1.
        postRecycler.setHasFixedSize(true);
        postRecycler.setItemViewCacheSize(5);
        postRecycler.getRecycledViewPool().setMaxRecycledViews(1, 5);

        // First page: posts tied to the current uid, ordered by the time field, newest first, with
        // 5L passed as the last argument. loadMorePosts builds the same query from
        // lastPostSnapshot.
        postQuery = firestore.a(getResources().getString(R.string.posts)).a(getString(R.string.uid), firebaseAuth.getCurrentUser().getUid()).orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING).a(5L);
        postQuery.a().addOnCompleteListener(task -> {

            if (task.isSuccessful()) {
                if (task.getResult() != null && !task.getResult().isEmpty()) {

                    // isFirstPage is true on entry, so the list is emptied before the first page
                    // is added, and a repeat login shows no duplicates. The cursor is taken from
                    // this page's last entry.
                    if (isFirstPage) {
                        postList.clear();
                        lastPostSnapshot = task.getResult().b().get(task.getResult().size() - 1);
                    }

                    int index = 0;

                    for (DocumentSnapshot document : task.getResult()) {
                        Post post = document.toObject(Post.class);
                        if (post == null) continue;

                        post = post.withId(document.d());

                        postList.add(post);

                        postAdapter.notifyItemInserted(postList.size());

                        Log.i("Posts", "Data fetched from " + (document.e().a() ? "Local" : "Server") + "\n" + document.b());

                        // index counts documents: with five results it runs 0 to 4, and when it
                        // reaches 4, which equals size minus one, isFirstPage turns false. From
                        // then on the snapshot listener may insert new posts.
                        if (index++ == task.getResult().size() - 1) isFirstPage = false;
                    }

                    noContentText.setVisibility(View.GONE);
                } else {
                    // No posts: the flag is released so that a post created later can be inserted
                    // by the listener, and the empty-state text fades in.
                    isFirstPage = false;

                    noContentText.setVisibility(View.VISIBLE);
                    animateView(noContentText, Techniques.FadeIn);
                }
            } else {
                isFirstPage = false;

                if (!isDetached() && getContext() != null)
                    Toast.makeText(getContext(), "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        // Watches all posts tied to the uid, without order or paging. The first snapshot is
        // skipped below, so only later changes are applied to postList.
        postListener = firestore.a(getResources().getString(R.string.posts)).a(getString(R.string.uid), firebaseAuth.getCurrentUser().getUid()).addSnapshotListener((snapshots, e) -> {

            // Errors are only logged; when snapshots is null nothing else happens.
            if (e != null) {
                Log.w("Posts", "ERROR : ", e);
            }

            // The pages load the posts of the first snapshot.
            if (snapshots != null && isFirstSnapshot) {
                isFirstSnapshot = false;
                return;
            }

            if (snapshots != null) {
                for (DocumentChange dc : snapshots.a()) {
                    switch (dc.b()) {
                        case ADDED:
                            // New posts are inserted only after the first page has finished, and
                            // only when c().a() on the snapshot is false. Before that, an addition
                            // could be added twice, once by the page and once here.
                            if (!isFirstPage && !snapshots.c().a()) {
                                Post post = dc.a().toObject(Post.class).withId(dc.a().d());

                                // Inserting at index 0 puts the newest post first, matching the
                                // page order. The notify calls pass list index plus one as adapter
                                // positions.
                                postList.add(0, post);

                                postAdapter.notifyItemInserted(1);
                                postAdapter.notifyItemRangeChanged(1, postList.size() + 1);

                                if (noContentText.getVisibility() == View.VISIBLE)
                                    noContentText.setVisibility(View.GONE);
                            }
                            break;
                        case MODIFIED:
                            // Linear search by document id. A match at list index 2 is replaced in
                            // place and reported as adapter position 3; a post not loaded yet is
                            // ignored.
                            for (int i = 0; i < postList.size(); i++) {
                                if (dc.a().d().equals(postList.get(i).DocumentID)) {
                                    Post post = dc.a().toObject(Post.class).withId(dc.a().d());

                                    postList.set(i, post);

                                    postAdapter.notifyItemChanged((i + 1));
                                    Log.i("Posts", "Updated Post: " + postList.get(i).getDescription());
                                    break;
                                }
                            }
                            break;
                        case REMOVED:
                            // The matching post is removed and adapter positions from index plus
                            // one onward are refreshed. Removing the last post brings back the
                            // empty-state text.
                            for (int i = 0; i < postList.size(); i++) {
                                if (dc.a().d().equals(postList.get(i).DocumentID)) {
                                    Log.i("Posts", "Removed Post: " + postList.get(i).getDescription());

                                    postList.remove(i);
                                    postAdapter.notifyItemRemoved((i + 1));
                                    postAdapter.notifyItemRangeChanged((i + 1), postList.size());

                                    if (postList.isEmpty()) noContentText.setVisibility(View.VISIBLE);
                                    break;
                                }
                            }
                            break;
                    }
                }
            }
        });

        // Runs once setup is done, without waiting for the asynchronous page: the forms and
        // progress bar are hidden and the post container is shown.
        progressBar.setVisibility(View.GONE);

        loginScroll.setVisibility(View.GONE);

        registrationScroll.setVisibility(View.GONE);

        profileParent.setVisibility(View.VISIBLE);

        animateView(postRecycler, Techniques.FadeIn);
    }

    private void hideKeyboard(View v) {
        // A null input service just skips hiding. Otherwise the keyboard attached to v's window is
        // closed.
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;

        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private boolean isPasswordTooShort(final String password) {
        // Counts characters only: "12345" is too short, "123456" is not.
        return password.length() < 6;
    }

    private boolean isInvalidName(final String name) {
        // Letters from any script, spaces, apostrophes and hyphens, at least one character.
        // "O'Neil" matches; "R2" and "Jo_" do not.
        final Pattern p = Pattern.compile("^[\\p{L} '-]+$");
        return !p.matcher(name).matches();
    }

    private boolean isInvalidEmail(final String email) {
        Matcher m = Patterns.EMAIL_ADDRESS.matcher(email);
        return !m.matches();
    }

    private void showRegistrationForm() {
        // Shared recovery for every registration failure: it dismisses the dialog, hides the
        // progress bar and brings the form back with the user's input intact.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        progressBar.setVisibility(View.GONE);
        registrationScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the user's fields under the users string and the uid, then branches. Email
     * registrations (isFromProviders false) get a verification mail, a cleared form, sign-out and
     * the login form. Google registrations sign out of the Google client and go on to initPosts.
     */
    private void saveUserData(final Uri thumbnail, final Uri imageUri, final String firstName, final String lastName, final String emailAddress, final FirebaseUser user, final boolean isFromProviders) {
        Map<String, Object> userData = new HashMap<>();

        // Always true, including for Google accounts. The email login path reads this flag to
        // decide whether verification is required.
        userData.put(getString(R.string.isRegularUser), true);
        // Milliseconds since the epoch at the moment of saving.
        userData.put(getString(R.string.time), (new Date()).getTime());
        // Names pass through TextSanitizer and are then trimmed; the email is only trimmed.
        userData.put(getString(R.string.fname), TextSanitizer.sanitize(firstName).trim());
        userData.put(getString(R.string.lname), TextSanitizer.sanitize(lastName).trim());
        userData.put(getString(R.string.emailAd), emailAddress.trim());

        // Image fields are written only when both URIs exist. The Google path passes its photo URL
        // for both, so one missing photo means neither field is written.
        if (thumbnail != null && imageUri != null) {
            userData.put(getString(R.string.thumbnail), thumbnail.toString());
            userData.put(getString(R.string.image), imageUri.toString());
        }

        firestore.a(getString(R.string.users)).a(user.getUid()).set(userData, SetOptions.c()).addOnSuccessListener(aVoid -> {
            if (!isFromProviders) {
                user.sendEmailVerification().addOnSuccessListener(aVoid2 -> {

                    if (getContext() != null) {
                        firstNameInput.setText(null);
                    }
                    lastNameInput.setText(null);
                    emailInput.setText(null);
                    passwordInput.setText(null);
                    confirmPasswordInput.setText(null);
                    userImage.setImageURI(null);
                    policyCheckBox.setChecked(false);

                    // Signing out after the mail means the new account must log in again, and the
                    // login path blocks it until the email is verified.
                    firebaseAuth.signOut();

                    progressBar.setVisibility(View.GONE);

                    animateView(registrationScroll, Techniques.FadeOutLeft);

                    animateView(loginScroll, Techniques.FadeIn);
                    loginScroll.setVisibility(View.VISIBLE);

                    Snackbar.make(progressBar, "Success! Email verification was sent, please verify your account to log in.", Snackbar.LENGTH_LONG).show();
                }).addOnFailureListener(e -> {

                    Snackbar.make(progressBar, "Something went wrong please contact your service provider.", Snackbar.LENGTH_LONG).show();

                    showRegistrationForm();
                });
            } else {
                // Only the Google client is signed out; the Firebase session stays, which
                // initPosts needs for the current user.
                googleSignInClient.signOut();

                loginEmailInput.setText(null);
                loginPasswordInput.setText(null);

                try {
                    initPosts();
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Something went wrong please try again later.", Toast.LENGTH_SHORT).show();

                    Crashlytics.logException(e);

                    progressBar.setVisibility(View.GONE);

                    registrationScroll.setVisibility(View.GONE);

                    profileParent.setVisibility(View.GONE);

                    loginScroll.setVisibility(View.VISIBLE);
                    animateView(loginScroll, Techniques.FadeInUp);
                }
            }

            // Runs for both branches, but only after the user write succeeded. A failed write
            // leaves the dialog up.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.setCancelable(true);
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Starts a square crop with guidelines shown. Because the fragment is passed, the result
     * returns to this fragment's onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void openImageCropper() {
        if (getContext() == null) return;
        final CropImage.ActivityBuilder cropBuilder = CropImage.activity();
        cropBuilder.setActivityTitle("Crop it!");
        cropBuilder.setActivityMenuIconColor(getResources().getColor(android.R.color.white));
        cropBuilder.setGuidelines(CropImageView.Guidelines.ON);
        cropBuilder.setAspectRatio(1, 1);
        cropBuilder.start(getContext(), ProfileFragment.this);
    }

    private void showPermissionDenied(final Context context, final View view) {
        // The Settings action opens this app's details screen, where the permission can be granted
        // by hand. FLAG_ACTIVITY_NEW_TASK lets the plain context start the activity.
        final Snackbar snackbar = Snackbar.make(view, "Permission denied.", Snackbar.LENGTH_LONG);
        snackbar.setAction("Settings", v -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", "com.nordedor.app", null);
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });
        snackbar.show();
    }

    /**
     * Exchanges the account's ID token for a Firebase credential, with no access token. Existing
     * users go straight to initPosts; new users are saved through saveUserData with their Google
     * profile. Any phone number of the previous session is then written for the signed-in user.
     */
    private void signInWithGoogleAccount(final GoogleSignInAccount acct) {
        progressBar.setVisibility(View.VISIBLE);
        loginScroll.setVisibility(View.INVISIBLE);

        Log.d("Posts", "firebaseAuthWithGoogle:" + acct.getId());
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

        final Map<String, Object> user_info = new HashMap<>();
        // Read before signInWithCredential replaces the current user, so this captures the
        // previous session's phone number. With none, user_info stays empty.
        if (firebaseAuth.getCurrentUser() != null) {
            final String mobileNumber = firebaseAuth.getCurrentUser().getPhoneNumber();
            if (mobileNumber != null && !mobileNumber.isEmpty()) {
                user_info.put("mobile_number", mobileNumber);
            }
        }

        // Failure messages are shown only when an exception is present, and the progress bar set
        // above stays visible in that case.
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(task -> {

            if (task.isSuccessful()) {
                // Sign in success, update UI with the signed-in user's information
                Log.d("Posts", "signInWithCredential:success");

                firestore.a(getString(R.string.users)).a(firebaseAuth.getCurrentUser().getUid()).b().addOnSuccessListener(userDocument -> {

                    // When a() on the fetched snapshot is true, or the sign-in result or Google
                    // email is null, the user goes straight to the posts. Otherwise saveUserData
                    // creates the record with isFromProviders true and then calls initPosts
                    // itself.
                    if (userDocument.a() || task.getResult() == null || acct.getEmail() == null) {

                        googleSignInClient.signOut();

                        loginEmailInput.setText(null);
                        loginPasswordInput.setText(null);

                        try {
                            initPosts();
                        } catch (Exception e) {

                            if (getContext() == null) return;

                            Toast.makeText(getContext(), "Something went wrong please try again later.", Toast.LENGTH_SHORT).show();

                            Crashlytics.logException(e);

                            progressBar.setVisibility(View.GONE);

                            registrationScroll.setVisibility(View.GONE);

                            profileParent.setVisibility(View.GONE);

                            loginScroll.setVisibility(View.VISIBLE);
                            animateView(loginScroll, Techniques.FadeInUp);
                        }
                    } else
                        saveUserData(acct.getPhotoUrl(), acct.getPhotoUrl(), acct.getGivenName(), acct.getFamilyName(), acct.getEmail(), task.getResult().getUser(), true);

                    // Merge the user current mobile number
                    firestore.a(getString(R.string.users)).a(firebaseAuth.getCurrentUser().getUid()).set(user_info, SetOptions.c()).addOnSuccessListener(aVoid -> {
                        // This write runs on both branches, even with an empty map. Only the
                        // outcome is recorded as an Answers event.
                        Answers.getInstance().logCustom((new CustomEvent("Merge with mobile number")).putCustomAttribute("status", "success"));
                    }).addOnFailureListener(e -> {
                        Answers.getInstance().logCustom((new CustomEvent("Merge with mobile number")).putCustomAttribute("status", "failed"));
                    });
                }).addOnFailureListener(e -> {
                    Toast.makeText(getContext(), "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            } else if (task.getException() != null) {
                Toast.makeText(getContext(), task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                Log.w("Posts", "signInWithCredential:failure", task.getException());
            }
        });
    }

    private void animateView(final View view, final Techniques techniques) {
        // Every animation lasts 700 ms. Only FadeOutLeft changes visibility, setting the view GONE
        // when it ends; for other techniques the caller sets visibility itself, as the VISIBLE
        // calls after each FadeIn do.
        YoYo.with(techniques).duration(700L).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (techniques == Techniques.FadeOutLeft) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(view);
    }

}
