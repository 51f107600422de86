/*
 * Runs a two-step password reset over Volley POST requests. The first click posts the typed email
 * to ask for a code. When the server reports IsSuccess, NewPassword flips, the same text field is
 * cleared and reused for the code, and the two password fields are shown. Later clicks check only
 * the new password's length, then post the code, both passwords and the email kept from the first
 * step; success opens Login and ends this screen. Both requests share one RetryLimit and the queue
 * from VolleySingleton, and any JSON reply shows its ErrorMessage text in a toast.
 */
package my.obnenia.nour.visage2.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import my.obnenia.nour.visage2.MainApp.MainApp;
import my.obnenia.nour.visage2.Network.RetryLimit;
import my.obnenia.nour.visage2.Network.VolleySingleton;
import my.obnenia.nour.visage2.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPass extends BaseAppCompatActivity implements View.OnClickListener {

    // Forget Password //

    /* define */

    private Context mContext;
    private RequestQueue mVolleySingletonRequestQueue;
    private final RetryLimit mRetry = new RetryLimit();
    /**
     * Set from the field on each first-step click, before the server answers, and reused unchanged
     * by every second-step request.
     */
    private String Email;
    /**
     * Only a successful SendCodeToEmail sets this, and nothing here resets it, so once it is true
     * every click takes the code-and-password branch.
     */
    private boolean NewPassword = false;

    /* view */

    private EditText mEditTextEmail,mEditTextConfirmPass,mEditTextPass;
    private Button mButtonConfirm;
    private TextView mTextViewPassTitle;
    private TextInputLayout mTextInputLayoutPass,mTextInputLayoutConfirmPass;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pass);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        handleBackButton();
        getSupportActionBar().setTitle("");
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


        onVariables();
    }

    private void onVariables() {
        mContext = this;

        // Volley
        VolleySingleton mVolleySingleton = VolleySingleton.getsInstance();
        mVolleySingletonRequestQueue = mVolleySingleton.getRequestQueue();

        // view
        mEditTextEmail = (EditText) findViewById(R.id.etEmail);
        mEditTextConfirmPass = (EditText) findViewById(R.id.etConfirmPass);
        mEditTextPass = (EditText) findViewById(R.id.etPass);
        mTextViewPassTitle = (TextView) findViewById(R.id.tvForgetPassTitle);

        mButtonConfirm = (Button) findViewById(R.id.bSendCode);
        mButtonConfirm.setOnClickListener(this);

        // These two layouts are made visible only when the screen switches to the code step.
        mTextInputLayoutPass = (TextInputLayout) findViewById(R.id.tilNewPassword);
        mTextInputLayoutConfirmPass = (TextInputLayout) findViewById(R.id.tilNewConfirmPassword);
    }

    @Override
    public void onClick(View view) {

        // The same button serves both steps; this flag alone picks which request a click sends.
        if (NewPassword) {
            // On this step the email field holds the code, since SendCodeToEmail emptied it and
            // switched its input type.
            String Code = mEditTextEmail.getText().toString();
            String Pass = mEditTextPass.getText().toString();
            String ConfirmPass = mEditTextConfirmPass.getText().toString();

            // The whole string must have six or more characters of any kind. For example, "abc12"
            // (5) is refused and "abc123" passes, so letters count despite the toast text.
            // ConfirmPass is not compared with Pass here; both are sent to the server.
            if(!Pass.matches(".{6,}")){
                Toast.makeText(mContext, "Password Must Contain 6 Digit At Least", Toast.LENGTH_SHORT).show();
            }else {
                ChangePassword(Code, Pass ,ConfirmPass,Email);
              }
        } else {
            // Stored before the request, so a failed or retried send still leaves the latest typed
            // email in the field.
            Email = mEditTextEmail.getText().toString();
            SendCodeToEmail(Email);
        }

    }

    /**
     * Submits code, new password and email. On success it shows the server's message, finishes and
     * opens Login. Volley errors resend the same values a few times at most.
     */
    private void ChangePassword(final String Code, final String Pass, final String ConfirmPass, final String Email) {


        StringRequest mStringRequestChangePassword = new StringRequest(Request.Method.POST, MainApp.ResetPasswordUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    final JSONObject mJsonObjectResetPassword = new JSONObject(response);

                    if (mJsonObjectResetPassword.getBoolean("IsSuccess")) {

                        // A successful reply is also read from the ErrorMessage key, the same key
                        // used for failures.
                        Toast.makeText(mContext, mJsonObjectResetPassword.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                        Intent mIntentLogin = new Intent(mContext, Login.class);
                        // Finishing first takes this screen off the back stack, so Back from Login
                        // does not return to the reset form.
                        finish();
                        startActivity(mIntentLogin);

                    } else {
                        Toast.makeText(mContext, mJsonObjectResetPassword.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A reply that is not the expected JSON only prints a stack trace; the user
                    // sees nothing and no retry follows.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Sent again after a growing delay, three times at most; then RetryLimit says
                // that the server could not be reached.
                mRetry.again(new Runnable() {
                    @Override
                    public void run() {
                        // The retry reuses the final arguments captured at the first attempt, so
                        // edits made to the fields in the meantime are not sent.
                        ChangePassword(Code,Pass,ConfirmPass,Email);
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("Verify_Code", Code);
                params.put("Password", Pass);
                params.put("Confirm_Password", ConfirmPass);
                params.put("Email", Email);
                // User_ID is always sent as an empty string on this screen.
                params.put("User_ID", "");


                return params;
            }
        };
        mVolleySingletonRequestQueue.add(mStringRequestChangePassword);

    }

    /**
     * Asks the server to email a code. On success the screen switches to the second step. Errors
     * resend the same email a few times at most.
     */
    private void SendCodeToEmail(final String Email) {


        StringRequest mStringRequestSendCode = new StringRequest(Request.Method.POST, MainApp.ForgetPasswordUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            final JSONObject mJsonObjectSendCode = new JSONObject(response);

                            if (mJsonObjectSendCode.getBoolean("IsSuccess")) {

                                // From here on, clicks go to the reset branch. The field is
                                // emptied next so the code is not typed after the old email.
                                NewPassword = true;

                                mButtonConfirm.setText(getResources().getText(R.string.Confirm));
                                mEditTextEmail.setText("");
                                // The phone input type brings up a numeric keypad for entering the
                                // code.
                                mEditTextEmail.setInputType(InputType.TYPE_CLASS_PHONE);
                                mTextViewPassTitle.setText(R.string.ConfirmCode);
                                mTextInputLayoutConfirmPass.setVisibility(View.VISIBLE);
                                mTextInputLayoutPass .setVisibility(View.VISIBLE);



                                // Both branches show the server's ErrorMessage, so the user sees
                                // its text whether the code was sent or refused.
                                Toast.makeText(mContext, mJsonObjectSendCode.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mContext, mJsonObjectSendCode.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Sent again after a growing delay, three times at most; then RetryLimit says
                        // that the server could not be reached.
                        mRetry.again(new Runnable() {
                            @Override
                            public void run() {
                                // Email here is the parameter captured at the first attempt, not
                                // the field, which may have changed since.
                                SendCodeToEmail(Email);
                            }
                        });
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();

                        params.put("Email", Email);
                        return params;
                    }
                };
                mVolleySingletonRequestQueue.add(mStringRequestSendCode);

    }

}
