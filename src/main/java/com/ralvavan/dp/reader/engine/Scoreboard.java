/*
 * Saves the best score for a content id and shows a dialog with the game's score beside that best.
 * show updates the preferences before the dialog appears, so the best score is stored even if the
 * dialog is never closed. Closing it in any way calls the listener.
 */
package com.ralvavan.dp.reader.engine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Saves the score a game of a page made and shows it beside the best score kept for that content.
 */
public class Scoreboard {

    /**
     * Told when the user closed the scoreboard, the score saved.
     */
    public interface ScoreboardListener {
        void sendDidSaveScore();
    }

    private Context _context;
    private String _contentId;
    private ScoreboardListener _listener;
    private long _score;

    public Scoreboard(Context context, String contentId, ScoreboardListener listener, long score) {
        _context = context;
        // A null id becomes the string "null", so every game with a null id shares one best score.
        _contentId = String.valueOf(contentId);
        _listener = listener;
        _score = score;
    }

    public void show() {
        SharedPreferences preferences = _context.getSharedPreferences("Scoreboard", Context.MODE_PRIVATE);
        // A score of 120 against a stored 150 shows 120 and 150, and 150 stays stored. With
        // nothing stored, 0 is used and 120 becomes the best.
        long best = Math.max(_score, preferences.getLong(_contentId, 0));
        // apply writes to disk in the background, and the new best can be read at once.
        preferences.edit().putLong(_contentId, best).apply();
        AlertDialog dialog = new AlertDialog.Builder(_context)
                .setTitle(R.string.afdpreaderengine_scoreboard_title)
                .setMessage(_context.getString(R.string.afdpreaderengine_scoreboard_score, _score, best))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Any dismissal counts, not only the OK button, for example back or a tap outside.
                _listener.sendDidSaveScore();
            }
        });
        dialog.show();
    }
}
