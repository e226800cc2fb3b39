/*
 * Robolectric tests for the comments screen reached from a feed card. Each test resets Firebase
 * with Host.firebase, seeds a post and its comments through SocialTest's helpers, and opens the
 * screen with open(). It then drives the list, the input box and the row controls. Between
 * actions, Host.idle or single looper steps let Firestore listeners deliver before each assertion.
 * The tests cover paging, live inserts, edits and deletes, sending text or a cropped image through
 * a started service, likes, the author's menu, and rows bound late.
 */
package com.nordedor.app;

import static com.nordedor.app.Host.click;
import static com.nordedor.app.Host.text;
import static com.nordedor.app.SocialTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.nordedor.app.activities.*;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** A post's comments, opened from its card's comment count in the feed. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    /**
     * Opens the screen the way a user does: builds the feed with feed(false), takes the row at
     * adapter position 1 of the generic list, checks that tapping its commentFrame asks for
     * CommentsActivity, and starts that activity with the intent it got.
     */
    private static Activity open() {
        MainActivity main = feed(false);
        return start(CommentsActivity.class, opens(main, row(main.<RecyclerView>findViewById(R.id.genericRecycler), 1), R.id.commentFrame, CommentsActivity.class));
    }

    @Test
    public void commentsPageNewestFirstAndFollowLiveChanges() {
        Host.firebase();
        user("u1", "Ana", true);
        post("posts/p1", "u1", 60, "hello", null);
        // The third argument runs 19 down to 10 and comment 10 is expected first, so a smaller
        // value means a newer comment.
        for (int i = 1; i <= 10; i++) post("posts/p1/comments/c" + i, "u1", 20 - i, "comment " + i, null);
        Activity comments = open();
        assertEquals("Ana Lee's post", ((CommentsActivity) comments).getSupportActionBar().getTitle());
        RecyclerView list = comments.<RecyclerView>findViewById(R.id.commentRecycler);
        // Ten comments exist, but only a first page of eight is bound when the screen opens.
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals("comment 10", text(row(list, 0), R.id.descriptionTxt));
        // Reaching the end loads the remaining two, so position 9 holds the oldest, comment 1.
        scrollToEnd(list);
        assertEquals("comment 1", text(row(list, 9), R.id.descriptionTxt));

        // Value 0 is newer than every seeded comment, so the live listener must put it on top
        // without a reload.
        post("posts/p1/comments/c11", "u1", 0, "comment 11", null);
        assertEquals("comment 11", text(row(list, 0), R.id.descriptionTxt));
        // Writing the same path again is an edit, so the row at 0 changes in place.
        post("posts/p1/comments/c11", "u1", 0, "edited", null);
        assertEquals("edited", text(row(list, 0), R.id.descriptionTxt));
        FirebaseFirestore.getInstance().document("posts/p1/comments/c11").delete();
        Host.idle();
        // Deleting it takes the count from 11 back to 10 and leaves comment 10 on top again.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("comment 10", text(row(list, 0), R.id.descriptionTxt));
    }

    @Test
    public void sendTextOrCroppedImageLikeAndTheAuthorsMenu() {
        Host.firebase();
        user("u1", "Ana", false);
        post("posts/p1", "u1", 60, "hello", null);
        post("posts/p1/comments/theirs", "u1", 1, "", "file:///pics/c.png");
        Activity comments = open();
        View screen = comments.getWindow().getDecorView();
        EditText box = comments.findViewById(R.id.commentEditTxt);
        box.setText("nice");
        click(screen, R.id.sendBtn);
        // Before sign-in, sending only shows the sign-in toast and starts no upload service.
        assertEquals(SIGN_IN, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Host.app()).getNextStartedService());

        String me = signIn();
        user(me, "Me", true);
        // The box still holds the earlier text, so the same tap now starts the upload service.
        click(screen, R.id.sendBtn);
        Intent upload = shadowOf(Host.app()).getNextStartedService();
        assertEquals("posts/p1/comments", upload.getStringExtra("path"));
        assertEquals("nice", upload.getStringExtra("description"));
        assertEquals(me, upload.getStringExtra("user_id"));
        // Granted beforehand, so the camera button's tap starts the crop for a result instead of
        // asking for permission first.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(screen, R.id.cameraBtn);
        Intent crop = shadowOf(comments).getNextStartedActivityForResult().intent;
        // The next cropper run ends with this uri. Starting it with the captured intent and
        // passing its code and data back hands the cropped file to the comments screen.
        CropImageActivity.completeNextCrop(Uri.parse("file:///pics/crop.png"));
        Activity cropper = start(CropImageActivity.class, crop);
        shadowOf(comments).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        click(screen, R.id.sendBtn);
        // With a cropped file pending, the next send puts it in the service's attachment extra.
        assertEquals(Uri.parse("file:///pics/crop.png"), shadowOf(Host.app()).getNextStartedService().getParcelableExtra("attachment"));

        // Value 0 makes the signed-in user's own comment row 0, which moves the other comment to
        // row 1.
        post("posts/p1/comments/mine", me, 0, "my comment", null);
        RecyclerView list = comments.<RecyclerView>findViewById(R.id.commentRecycler);
        View mine = row(list, 0);
        // A like is a document under the comment's likes collection, keyed by the user's id. The
        // second tap below removes it.
        click(mine, R.id.likeButton);
        assertTrue(exists("posts/p1/comments/mine/likes/" + me));
        assertEquals(" 1 Like", text(mine, R.id.likeCounter));
        assertEquals("posts/p1/comments/mine/likes", opens(comments, mine, R.id.tsLikesCounter, UserListActivity.class).getStringExtra("itemId"));
        click(mine, R.id.likeButton);
        assertFalse(exists("posts/p1/comments/mine/likes/" + me));

        View theirs = row(list, 1);
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.userBadge).getVisibility());
        assertEquals("file:///pics/c.png", download(comments, theirs));
        // The author's own row offers edit and delete. Choosing edit starts an activity with
        // action update_c and the comment's id.
        assertEquals("Edit comment;Delete comment;Close;", menu(mine, "Edit comment"));
        Intent edit = shadowOf(comments).getNextStartedActivity();
        assertEquals("update_c", edit.getAction());
        assertEquals("mine", edit.getStringExtra("commentId"));
        menu(mine, "Delete comment");
        // Deleting removes both the document and its row, leaving only the other comment.
        assertFalse(exists("posts/p1/comments/mine"));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void eachOlderPageAppendedOnceAtItsPlace() {
        Host.firebase();
        user("u1", "Ana", true);
        post("posts/p1", "u1", 60, "hello", null);
        // Values run 29 down to 10, so comment 20 is newest and sits at 0.
        for (int i = 1; i <= 20; i++) post("posts/p1/comments/c" + i, "u1", 30 - i, "comment " + i, null);
        RecyclerView list = open().findViewById(R.id.commentRecycler);
        List<Integer> inserted = Host.inserts(() -> list);
        // At the end, a little up and down again before the next page arrives.
        list.scrollBy(0, 10_000);
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        Host.idle();
        // The second page arrives as five single inserts at positions 8 to 12, each made once even
        // though the end was reached twice. That gives 8 + 5 = 13 rows, and counting down from
        // comment 20 at 0 puts comment 8 at 12.
        assertEquals(13, list.getAdapter().getItemCount());
        assertEquals(List.of(8, 9, 10, 11, 12), inserted);
        assertEquals("comment 8", text(row(list, 12), R.id.descriptionTxt));
    }

    @Test
    public void rowRecycledBeforeItsAuthorArrivesKeepsTheCommentItShows() {
        Host.firebase();
        user("u1", "Ana", true);
        post("posts/p1", "u1", 60, "hello", null);
        for (int i = 1; i <= 10; i++) post("posts/p1/comments/c" + i, "u1", 20 - i, "comment " + i, null);
        RecyclerView list = open().findViewById(R.id.commentRecycler);
        scrollToEnd(list);
        for (int p = 9; p >= 0; p--) row(list, p); // each comment's author read once
        // Comment 11 is written directly with the newest time, so it will take position 0.
        FirebaseFirestore.getInstance().document("posts/p1/comments/c11").set(Map.of("uid", "u1", "time", minutesAgo(0), "description", "comment 11"));
        list.scrollToPosition(0);
        // Steps one task at a time until row 0 is bound but still shows the sample name, that is,
        // before its author's read has finished.
        while (list.findViewHolderForAdapterPosition(0) == null || !text(list.findViewHolderForAdapterPosition(0).itemView, R.id.userName).equals(Host.app().getString(R.string.sample_name)))
            shadowOf(Looper.getMainLooper()).runOneTask();
        list.scrollBy(0, 1400); // its holder shows an older comment before the author arrives
        Host.idle();
        // Each visible row must show comment 11 minus its adapter position. This proves that a
        // read finishing after the holder was reused left the newer comment's text out of it.
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals("comment " + (11 - list.getChildAdapterPosition(list.getChildAt(i))), text(list.getChildAt(i), R.id.descriptionTxt));
    }
}
