/*
 * Shows the passed note's text in an editable field. On Save it writes the edited text and a fresh
 * timestamp back into that same Note object, saves it and closes the screen.
 */
package com.talreria.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.talreria.core.model.Note;
import com.talreria.core.resources.NotesManager;

import java.util.Date;

/**
 * Edits the "note" extra. Save stores it through NotesManager with the time of the edit, then
 * closes the editor.
 */
public class EditNotesActivity extends Activity {

    private Note note;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_notes);

        note = (Note) getIntent().getSerializableExtra("note");
        final EditText noteText = (EditText) findViewById(R.id.noteText);
        noteText.setText(note.getNote());

        findViewById(R.id.saveNoteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                note.setNote(noteText.getText().toString());
                // The time is taken when Save is tapped, not when the editor opened.
                note.setLastModified(new Date());
                NotesManager.getInstance().saveNote(note);
                finish();
            }
        });
    }
}
