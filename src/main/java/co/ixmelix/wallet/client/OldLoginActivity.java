/*
 * Reads the username and password from two fields when the login button is clicked and sends them
 * to the API's login call. A reply carrying a token stores the username and token in the shared
 * APIClient, returns RESULT_OK and finishes. A reply without a token shows its message and leaves
 * the screen open for another try. A network or HTTP failure is logged and shown as a toast.
 */
package co.ixmelix.wallet.client;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Username and password login; on a token the session is stored and the main screen resumes.
 */
public class OldLoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_login);
        final EditText usernameField = (EditText) findViewById(R.id.username);
        final EditText passwordField = (EditText) findViewById(R.id.password);
        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at click time, so the text sent is whatever the user typed
                // last.
                login(usernameField.getText().toString(), passwordField.getText().toString());
            }
        });
    }

    private void login(final String username, String password) {
        final APIClient client = APIClient.getInstance();
        client.getAPI().login(new APIService.LoginParams(username, password), new Callback<APIService.LoginResponse>() {
            @Override
            public void success(APIService.LoginResponse loginResponse, Response response) {
                if (loginResponse.token != null) {
                    client.setUsernameAndToken(username, loginResponse.token);
                    // RESULT_OK tells the starting activity that a session now exists before this
                    // screen closes.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(OldLoginActivity.this, loginResponse.msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                Toast.makeText(OldLoginActivity.this, error.toString(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
