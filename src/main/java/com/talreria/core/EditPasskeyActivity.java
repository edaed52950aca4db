package com.talreria.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.talreria.core.model.Passkey;
import com.talreria.core.resources.PasskeysManager;

/**
 * Enters the key of the "passkey" extra. Save stores it through PasskeysManager (which reads the
 * hidden / swappable options from the key) and closes the editor; an empty key is not saved.
 */
public class EditPasskeyActivity extends Activity {

    private Passkey passkey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_passkey);

        passkey = (Passkey) getIntent().getSerializableExtra("passkey");
        final EditText passkeyText = (EditText) findViewById(R.id.passkeyText);
        passkeyText.setText(passkey.getKey());

        findViewById(R.id.savePasskeyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = passkeyText.getText().toString().trim();
                if (key.length() == 0) {
                    return;
                }
                passkey.setKey(key);
                PasskeysManager.getInstance().savePasskey(passkey);
                finish();
            }
        });
    }
}
