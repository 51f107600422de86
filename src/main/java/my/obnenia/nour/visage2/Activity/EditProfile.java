/*
 * Lets a signed-in user edit their profile: onCreate fills the form from intent extras, loads the
 * area list from the server into a spinner, and shows the current picture. The Continue button
 * checks the fields and posts them to the edit endpoint. If that succeeds and a bitmap is held in
 * mBitmapProfileImage, a multipart upload follows, and only its reply leads to Home. That bitmap
 * comes from a gallery or camera result, the Delete choice, or the background fetch of the current
 * picture. The edit, area and picture requests share one RetryLimit for resends after errors, and
 * the progress bar stays visible from submit until a reply or the last retry ends the chain.
 */
package my.obnenia.nour.visage2.Activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import my.obnenia.nour.visage2.Adapter.ShapeAdapter;
import my.obnenia.nour.visage2.Interface.BodyShape;
import my.obnenia.nour.visage2.MainApp.MainApp;
import my.obnenia.nour.visage2.Model.ShapeModel;
import my.obnenia.nour.visage2.Network.AppHelper;
import my.obnenia.nour.visage2.Network.VolleyMultipartRequest;
import my.obnenia.nour.visage2.Network.RetryLimit;
import my.obnenia.nour.visage2.Network.VolleySingleton;
import my.obnenia.nour.visage2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for every control, so one onClick switches on view ids for
 * back, picture, body shape and continue, and the BodyShape method SendPos receives the chosen
 * shape index.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "FieldCanBeLocal", "ConstantConditions"})
public class EditProfile extends BaseAppCompatActivity implements TextWatcher, RadioGroup.OnCheckedChangeListener, View.OnClickListener,
        AdapterView.OnItemSelectedListener, BodyShape {
    // Variables
    private ImageView mImageViewBack;
    private ImageView mCircularImageView;
    private TextInputLayout mTextInputLayoutFirstName, mTextInputLayoutLastName, mTextInputLayoutPhone,
            mTextInputLayoutAlterPhone;
    private EditText mEditTextFirstName, mEditTextLastName, mEditTextPassword, mEditTextAge, mEditTextPhone,
            mEditTextHeight, mEditTextWeight, mEditTextAlterPhone;
    private TextView mTextViewBodyShape;
    private RadioGroup mRadioGroup;
    private RadioButton mRadioButtonFemale, mRadioButtonMale;
    private Button mButtonContinue, mButtonChooseBodyType;
    private MaterialSpinner mSpinnerArea;
    private ProgressBar mProgressBar;
    // Retrieved Variables
    private String mFirstName;
    private String mLastName;
    private String mPhone;
    private String mAge;
    private String mArea;
    // Area id sent as Area_ID; only onItemSelected sets it, from AreasIds, so it stays null until
    // the spinner reports a selection.
    private String mAreaId;
    // Spinner position of the intent's area, one more than its index in the server list; it stays
    // 0 if no name matches.
    private int MyPosition;
    private String mBodyShapeId;
    private String mHeight;
    private String mWeight;
    private String mGender;
    private String mBodyShape;
    // Current picture URL from the intent; the text "null" marks that there is no picture, and
    // onVariables compares against that text.
    private String mImage_Url;
    private String mAlter_Phone_No;
    // Methods Variables
    private ArrayList<String> AreasIds;
    private ArrayList<String> AreasNames;
    private String user_id;
    private String mLoadedLang;
    private Context mContext;
    // Body shape id sent on submit; it starts as the intent's id and SendPos replaces it.
    private String mMyShapeId = "";
    // Picture to upload after a successful edit, and null means no upload. It is set by
    // onActivityResult, by the Delete choice, or by RetrieveFeedTask while still null.
    private Bitmap mBitmapProfileImage;
    private Target mTarget;
    private SharedPreferences mSharedPreferences;
    private RequestQueue mVolleySingletonRequestQueue;
    // One RetryLimit instance serves the edit, areas and picture requests, so all their resends go
    // through the same object.
    private final RetryLimit mRetry = new RetryLimit();
    // SharedPreferences file that holds User_Id and Lang, read in onVariables.
    private String filename = "VisageApp";
    private Dialog mDialog;
    // Parallel to arrNames, so index i of both arrays names the same shape. Both are rebuilt each
    // time the body shape dialog opens, and SendPos reads them.
    private String[] arrId;
    private String[] arrNames;
    // Request codes that onActivityResult uses to tell a camera result from a gallery result.
    private int PICK_IMAGE_CAMERA = 1;
    private int PICK_IMAGE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // An empty title keeps the default activity label out of the toolbar.
        getSupportActionBar().setTitle("");

        // Must run before onVariables, which reads these intent fields to fill the form and choose
        // the picture.
        onGetIntentData();
        onVariables();
    }

    // Binds views and listeners, then fills them from the intent fields. It dereferences
    // mImage_Url, mGender and mAlter_Phone_No, so those extras must be present.
    private void onVariables() {
        mContext = this;

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        VolleySingleton mVolleySingleton = VolleySingleton.getsInstance();
        mVolleySingletonRequestQueue = mVolleySingleton.getRequestQueue();

        mSharedPreferences = getSharedPreferences(filename, MODE_PRIVATE);
        // Yields an empty id when none is stored; that value is sent unchanged as User_ID and
        // appended to the picture upload URL.
        user_id = mSharedPreferences.getString("User_Id", "");
        // Language sent with the areas request, EN when unset.
        mLoadedLang = mSharedPreferences.getString("Lang", "EN");

        mCircularImageView = (ImageView) findViewById(R.id.civProfilePic);
        mCircularImageView.setOnClickListener(this);

        mTextInputLayoutFirstName = (TextInputLayout) findViewById(R.id.tilFirstName);
        mTextInputLayoutLastName = (TextInputLayout) findViewById(R.id.tilLastName);
        mTextInputLayoutPhone = (TextInputLayout) findViewById(R.id.tilPhone);
        mTextInputLayoutAlterPhone = (TextInputLayout) findViewById(R.id.tilAlterPhone);

        mEditTextFirstName = (EditText) findViewById(R.id.etSingUpFirstName);
        mEditTextLastName = (EditText) findViewById(R.id.etSingUpLastName);
        mEditTextPassword = (EditText) findViewById(R.id.etSingUpPasword);
        mEditTextAge = (EditText) findViewById(R.id.etSingUpAge);
        mEditTextPhone = (EditText) findViewById(R.id.etSingUpPhone);
        mEditTextAlterPhone = (EditText) findViewById(R.id.etSingUpAlterPhone);
        mEditTextHeight = (EditText) findViewById(R.id.etHeight);
        mEditTextWeight = (EditText) findViewById(R.id.etWeight);

        // Only the four fields that have a TextInputLayout are watched, so typing in any one of
        // them clears the errors on all four.
        mEditTextFirstName.addTextChangedListener(this);
        mEditTextLastName.addTextChangedListener(this);
        mEditTextPhone.addTextChangedListener(this);
        mEditTextAlterPhone.addTextChangedListener(this);

        mTextViewBodyShape = (TextView) findViewById(R.id.tvMyBodyType);

        mRadioGroup = (RadioGroup) findViewById(R.id.rgGender);
        mRadioGroup.setOnCheckedChangeListener(this);
        mRadioButtonFemale = (RadioButton) findViewById(R.id.rbFemale);
        mRadioButtonMale = (RadioButton) findViewById(R.id.rbMale);

        mButtonContinue = (Button) findViewById(R.id.bSignUpContinue);
        mButtonChooseBodyType = (Button) findViewById(R.id.bChooseBodyType);

        mButtonChooseBodyType.setOnClickListener(this);
        mButtonContinue.setOnClickListener(this);

        mSpinnerArea = (MaterialSpinner) findViewById(R.id.spArea);
        mSpinnerArea.setOnItemSelectedListener(this);

        AreasIds = new ArrayList<>();
        AreasNames = new ArrayList<>();

        // Setting Profile Picture
        if (!mImage_Url.equals("null")) {
            // Picasso shows the stored picture at the same 100 by 100 size that picked images are
            // scaled to. RetrieveFeedTask reads the same URL separately and may fill
            // mBitmapProfileImage.
            Picasso
                    .with(mContext)
                    .load(mImage_Url)
                    .resize(100, 100)
                    .into(mCircularImageView);

            new RetrieveFeedTask().execute(mImage_Url);
        } else if (mGender.equalsIgnoreCase("Male"))
            mCircularImageView.setImageResource(R.drawable.male);
        else mCircularImageView.setImageResource(R.drawable.welcome);

        // Setting Fields From Intent
        mEditTextFirstName.setText(mFirstName);
        mEditTextLastName.setText(mLastName);
        mEditTextAge.setText(mAge);
        mEditTextHeight.setText(mHeight);
        mEditTextWeight.setText(mWeight);
        mEditTextPhone.setText(mPhone);
        // The alternate phone stays empty when the intent gives the text "null", so the
        // optional-field check on submit accepts it.
        if (!mAlter_Phone_No.equals("null"))
            mEditTextAlterPhone.setText(mAlter_Phone_No);
        // Keeps the current shape id, so a submit made without opening the dialog sends it
        // unchanged.
        mMyShapeId = mBodyShapeId;
        mTextViewBodyShape.setText(mBodyShape);
        // Getting Areas From Server
        onGetAreas();

        // set gender buttons
        if (mGender.equalsIgnoreCase("Male"))
            mRadioButtonMale.setChecked(true);
        else mRadioButtonFemale.setChecked(true);

        mImageViewBack = (ImageView) findViewById(R.id.ivBack);
        mImageViewBack.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Reads extras only when FirstName is present; otherwise every field stays null. All values
    // are kept as strings, including Age, Height and Weight.
    private void onGetIntentData() {
        if (getIntent().hasExtra("FirstName")) {
            mFirstName = getIntent().getExtras().getString("FirstName");
            mLastName = getIntent().getExtras().getString("LastName");
            mPhone = getIntent().getExtras().getString("Phone");
            mPhone = getIntent().getExtras().getString("Phone");
            mAge = getIntent().getExtras().getString("Age");
            mArea = getIntent().getExtras().getString("Area");
            mBodyShape = getIntent().getExtras().getString("BodyShape");
            mBodyShapeId = getIntent().getExtras().getString("BodyShapeId");
            mHeight = getIntent().getExtras().getString("Height");
            mWeight = getIntent().getExtras().getString("Weight");
            mGender = getIntent().getExtras().getString("Gender");
            mImage_Url = getIntent().getExtras().getString("image_url");
            mAlter_Phone_No = getIntent().getExtras().getString("Alter_Phone_No");
        }
    }

    // Clears all four error messages as soon as any watched field starts to change, so an error
    // lasts only until the next edit.
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        mTextInputLayoutPhone.setError("");
        mTextInputLayoutFirstName.setError("");
        mTextInputLayoutLastName.setError("");
        mTextInputLayoutAlterPhone.setError("");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    // Keeps mGender in step with the radio group. onVariables checks a button after this listener
    // is attached, so this also runs during setup.
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rbMale:
                mGender = "Male";
                break;
            case R.id.rbFemale:
                mGender = "Female";
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            // Offers Camera, an existing image or Delete. Camera and gallery results come back in
            // onActivityResult under PICK_IMAGE_CAMERA and PICK_IMAGE.
            case R.id.civProfilePic:
                // ------------------------------- Take Picture -------------------------------
                AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mContext);
                mAlertDialog.setMessage("Select Profile Picture From");
                mAlertDialog.setTitle("Select Image");
                mAlertDialog.setNeutralButton("Camera", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(mIntent, PICK_IMAGE_CAMERA);
                        dialog.dismiss();
                    }
                });
                mAlertDialog.setPositiveButton("Exists Image", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        getIntent.setType("image/*");

                        Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        pickIntent.setType("image/*");

                        // The chooser wraps ACTION_GET_CONTENT and adds the gallery ACTION_PICK as
                        // an extra option; both return under the PICK_IMAGE code.
                        Intent chooserIntent = Intent.createChooser(getIntent, "Select Profile Picture");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
                        startActivityForResult(chooserIntent, PICK_IMAGE);
                        dialog.dismiss();
                    }
                });
                mAlertDialog.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete puts the gender's default picture on screen and also decodes it
                        // from the raw resource into mBitmapProfileImage, so the default is
                        // uploaded after the next successful edit.
                        if (mGender.equalsIgnoreCase("Male")) {
                            InputStream mInputStream = getResources().openRawResource(R.raw.male);
                            mBitmapProfileImage = BitmapFactory.decodeStream(mInputStream);
                            Picasso.with(mContext).load(R.drawable.male).into(mCircularImageView);
                        } else {
                            InputStream mInputStream = getResources().openRawResource(R.raw.welcome);
                            mBitmapProfileImage = BitmapFactory.decodeStream(mInputStream);
                            Picasso.with(mContext).load(R.drawable.welcome).into(mCircularImageView);
                        }
                        dialog.dismiss();
                    }
                });
                mAlertDialog.create().show();
                break;
            case R.id.bChooseBodyType:
                // A new dialog is made on each click, and SendPos dismisses whichever one mDialog
                // holds last.
                mDialog = new Dialog(mContext);
                ArrayList<ShapeModel> shapeModels = new ArrayList<>();

                arrNames = new String[]{"The Rectangle", "The Inverted Triangle", "The Pear", "The Neat Hour Glass", "The Apple", "The Full Hour Glass", "The Lean Column"};
                arrId = new String[]{"306dff19-02ed-49bd-b90e-3f6ceb9cd64d", "76190f22-376c-4ce5-b96a-5ff94a805afb", "a5e2fc17-521d-4d55-8cb0-64254c35dc73", "de7c7fc7-564c-4b11-9b8c-911dcad2ccfc", "f7b4f5d8-6c17-47cb-ba92-a593459d4318", "4037dc49-5a0d-4561-bf02-ca99ad07e258", "54f14589-099f-4a8e-a66b-ee244e3760e8"};
                int[] arrImages = {R.drawable.the_rectangle, R.drawable.the_inverted_traingle,
                        R.drawable.the_pear, R.drawable.the_neat_hour_glass, R.drawable.the_apple, R.drawable.the_full_hour_glass, R.drawable.the_lean_column};

                // The three arrays must have equal length, because the loop runs over arrId and
                // indexes the other two by the same i.
                for (int i = 0; i < arrId.length; i++) {
                    shapeModels.add(new ShapeModel(arrId[i], arrNames[i], arrImages[i]));
                }
                mDialog.setTitle("Choose Your Body Shape");
                mDialog.setCancelable(true);
                mDialog.setContentView(R.layout.dialog_body_shape);
                GridView mGridViewShape = (GridView) mDialog.findViewById(R.id.gvBodyShape);
                ShapeAdapter mShapeAdapter = new ShapeAdapter(mContext, R.layout.item_body_shape, shapeModels);
                mGridViewShape.setAdapter(mShapeAdapter);

                mDialog.show();
                break;
            case R.id.bSignUpContinue:

                String FirstName = mEditTextFirstName.getText().toString();
                String LastName = mEditTextLastName.getText().toString();
                String Age = mEditTextAge.getText().toString();
                String Password = mEditTextPassword.getText().toString();
                String Phone = mEditTextPhone.getText().toString();
                String Alter_Phone = mEditTextAlterPhone.getText().toString();
                String Weight = mEditTextWeight.getText().toString();
                String Height = mEditTextHeight.getText().toString();

                // The name checks only show errors and do not stop the chain below. There the
                // request is sent only if both names are filled.
                if (FirstName.equals("")) {
                    Toast.makeText(mContext, "Enter Your First Name Please", Toast.LENGTH_SHORT).show();
                    mTextInputLayoutFirstName.setError("Enter Your First Name Please");
                }
                if (LastName.equals("")) {
                    Toast.makeText(mContext, "Enter Your Last Name Please", Toast.LENGTH_SHORT).show();
                    mTextInputLayoutLastName.setError("Enter Your Last Name Please");
                }
                // Requires 01 followed by nine digits, eleven in all. For example, 01012345678
                // passes, while 0101234567 (ten digits) or 02012345678 fails. A phone error hides
                // every later check in the chain.
                if (!Phone.matches("01[0-9]{9}")) {
                    mTextInputLayoutPhone.setError("Phone Must Start With 01 and contains only 11 numbers");
                    Toast.makeText(mContext, "Phone Must Start With 01 and contains only 11 numbers", Toast.LENGTH_LONG).show();
                } else if (!Alter_Phone.matches("01[0-9]{9}") && !Alter_Phone.equals("")) {
                    mTextInputLayoutAlterPhone.setError("Alter Phone Must Start With 01 and contains only 11 numbers");
                    Toast.makeText(mContext, "Alter Phone Must Start With 01 and contains only 11 numbers", Toast.LENGTH_LONG).show();
                } else if (mGender.equals("")) {
                    Toast.makeText(mContext, "Choose Your Gender Please", Toast.LENGTH_LONG).show();
                } else if (!FirstName.equals("") && !LastName.equals("")) {
                    // Defaults for empty numbers: Age becomes 0, and a Weight or Height that is
                    // empty or 0 becomes 1, so none of the three is sent empty.
                    if (Age.equals(""))
                        Age = "0";
                    if (Weight.equals("") || Weight.equals("0"))
                        Weight = "1";
                    if (Height.equals("") || Height.equals("0"))
                        Height = "1";
                    // mAreaId and mMyShapeId are passed as values here, so a later retry resends
                    // what was current at this click.
                    onEditUserDetails(FirstName, LastName, Password, Age, Phone, mGender, mAreaId, Weight, Height, user_id, mMyShapeId, Alter_Phone);
                }
                break;
        }
    }

    // Ignores results that are not RESULT_OK. Both branches scale the image to 100 by 100 without
    // filtering and keep it in mBitmapProfileImage for upload.
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == PICK_IMAGE) {
                Uri filePath = data.getData();
                try {
                    // An IOException from reading the URI leaves the previous bitmap and the shown
                    // picture unchanged.
                    mBitmapProfileImage = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                    mBitmapProfileImage = Bitmap.createScaledBitmap(mBitmapProfileImage, 100, 100, false);
                    mCircularImageView.setImageBitmap(mBitmapProfileImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == PICK_IMAGE_CAMERA) {
                // ACTION_IMAGE_CAPTURE without an output URI returns a small bitmap in the "data"
                // extra.
                mBitmapProfileImage = (Bitmap) data.getExtras().get("data");
                mBitmapProfileImage = Bitmap.createScaledBitmap(mBitmapProfileImage, 100, 100, false);
                mCircularImageView.setImageBitmap(mBitmapProfileImage);
            }
        }
    }

    // Posts the form fields to EditUserUrl. The parameters named mGender, mAreaId and mMyShapeId
    // shadow the fields, so getParams and any retry use these captured values.
    private void onEditUserDetails(final String first_name, final String last_name, final String password, final String age,
                                   final String phone, final String mGender, final String mAreaId,
                                   final String weight, final String height, final String user_id, final String mMyShapeId, final String Alter_Phone_No) {
        mProgressBar.setVisibility(View.VISIBLE);

        final StringRequest mStringRequestEditUser = new StringRequest(Request.Method.POST, MainApp.EditUserUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mJsonObjectEdit = new JSONObject(response);
                            boolean status = mJsonObjectEdit.getBoolean("IsSuccess");
                            if (status) {
                                // Concatenating null yields the text "null", so this tests whether
                                // mBitmapProfileImage is set. With a bitmap, the upload continues
                                // the chain and keeps the progress bar visible.
                                if (!("" + mBitmapProfileImage).equals("null")) {
                                    Log.i(MainApp.Tag, "Worked");
                                    SendImage(user_id);
                                } else {
                                    mProgressBar.setVisibility(View.GONE);
                                    Toast.makeText(mContext, "Edit Success", Toast.LENGTH_SHORT).show();
                                    Intent mIntentHome = new Intent(mContext, Home.class);
                                    // Clears the task so Home becomes the only activity and back
                                    // does not return to this form.
                                    mIntentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(mIntentHome);
                                    finish();
                                }
                            } else {
                                mProgressBar.setVisibility(View.GONE);
                                // When the server refuses, its ErrorMessage is shown and the form
                                // stays open for another try.
                                String Error = mJsonObjectEdit.getString("ErrorMessage");
                                Toast.makeText(mContext, Error, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A reply that cannot be parsed ends the wait with no message to the
                            // user.
                            mProgressBar.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @SuppressWarnings("TryWithIdenticalCatches")
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Sent again after a growing delay, three times at most; then RetryLimit says
                        // that the server could not be reached and the wait ends.
                        if (!mRetry.again(new Runnable() {
                            @Override
                            public void run() {
                                onEditUserDetails(first_name, last_name, password, age, phone, mGender,
                                        mAreaId, weight, height, user_id, mMyShapeId, Alter_Phone_No);
                            }
                        })) mProgressBar.setVisibility(View.GONE);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("First_Name", first_name);
                params.put("Last_Name", last_name);
                params.put("Password", password);
                params.put("Age", age);
                params.put("Phone_No", phone);
                params.put("Alter_Phone_No", Alter_Phone_No);
                params.put("Gender", mGender);
                params.put("Area_ID", mAreaId);
                params.put("Weight", weight);
                params.put("Height", height);
                params.put("User_ID", user_id);
                params.put("Body_shape_ID", mMyShapeId);
                return params;
            }
        };
        mVolleySingletonRequestQueue.add(mStringRequestEditUser);
    }

    // Indexes AreasIds directly by the reported position; a position of -1 clears the area, so
    // Area_ID is then sent empty.
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == -1)
            mAreaId = "";
        else {
            mSpinnerArea.setError("");
            mAreaId = AreasIds.get(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    // Posts the language, then appends to AreasIds and AreasNames in server order, so the same
    // index names the same area. It then selects the intent's area by name.
    private void onGetAreas() {
        StringRequest mStringRequestGetAreas = new StringRequest(Request.Method.POST, MainApp.GetAreasUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject mJsonObjectAreas = new JSONObject(response);
                            boolean status = mJsonObjectAreas.getBoolean("IsSuccess");
                            if (status) {
                                JSONArray All_Areas = mJsonObjectAreas.getJSONArray("All_Areas");
                                for (int i = 0; i < All_Areas.length(); i++) {
                                    JSONObject jsonRow = All_Areas.getJSONObject(i);
                                    String Area_ID = jsonRow.getString("Area_ID");
                                    String Area_Name = jsonRow.getString("Area_Name");

                                    AreasIds.add(Area_ID);
                                    AreasNames.add(Area_Name);
                                    // Matches on the displayed name. For example, if mArea is the
                                    // third area (i = 2), MyPosition becomes 3; with no match it
                                    // stays 0.
                                    if (Area_Name.equals(mArea))
                                        MyPosition = i + 1;
                                }
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.item_spinner, R.id.tvItem, AreasNames);
                                mSpinnerArea.setAdapter(adapter);
                                mSpinnerArea.setSelection(MyPosition);
                            } else {
                                // When the server refuses, its ErrorMessage is shown and the
                                // spinner gets no entries.
                                String Error = mJsonObjectAreas.getString("ErrorMessage");
                                Toast.makeText(mContext, Error, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @SuppressWarnings("TryWithIdenticalCatches")
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Sent again after a growing delay, three times at most; then RetryLimit says
                        // that the server could not be reached.
                        mRetry.again(new Runnable() {
                            @Override
                            public void run() {
                                onGetAreas();
                            }
                        });
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Lang", mLoadedLang);
                return params;
            }
        };
        mVolleySingletonRequestQueue.add(mStringRequestGetAreas);
    }

    // Callback of BodyShape. It relies on arrId, arrNames and mDialog built in onClick, so it is
    // only valid after the body shape dialog has been opened. For example, which = 2 picks "The
    // Pear" and its id.
    @Override
    public void SendPos(int which) {
        mDialog.dismiss();
        mMyShapeId = arrId[which];
        mTextViewBodyShape.setText(arrNames[which]);
    }

    // Uploads mBitmapProfileImage as a multipart request to AddPictureUrl with the user id
    // appended. It is called only after the edit request reports success.
    private void SendImage(final String user_id) {
        String url = MainApp.AddPictureUrl + user_id;
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, url,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        String resultResponse = new String(response.data);
                        try {
                            JSONObject result = new JSONObject(resultResponse);

                            boolean status = result.getBoolean("IsSuccess");

                            if (status) {
                                mProgressBar.setVisibility(View.GONE);
                                Toast.makeText(mContext, "Edit Success", Toast.LENGTH_SHORT).show();
                                // Unlike the no-image path, Home is started here without clearing
                                // the task.
                                Intent mIntentHome = new Intent(mContext, Home.class);
                                startActivity(mIntentHome);
                                finish();
                            } else {
                                mProgressBar.setVisibility(View.GONE);
                                Toast.makeText(mContext, result.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            mProgressBar.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @SuppressWarnings("TryWithIdenticalCatches")
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Sent again after a growing delay, three times at most; then RetryLimit says
                        // that the server could not be reached and the wait ends.
                        if (!mRetry.again(new Runnable() {
                            @Override
                            public void run() {
                                SendImage(user_id);
                            }
                        })) mProgressBar.setVisibility(View.GONE);
                    }
                }
        ) {
            @Override
            protected Map<String, DataPart> getByteData() throws AuthFailureError {
                Map<String, DataPart> params = new HashMap<>();
                // random suffix keeps uploaded file names distinct
                Random random = new Random();
                int m = random.nextInt(1000);
                // The file name joins the phone from the intent, a number from 0 to 999 and a
                // fixed suffix. For example, 01012345678 and 42 give 0101234567842ProfilePic.jpg.
                params.put("Image_URL", new DataPart(mPhone + m + "ProfilePic.jpg", AppHelper.getFileDataFromBitmap(mContext, mBitmapProfileImage)));
                return params;
            }
        };

        // Sets a 10 second timeout and zero Volley retries, so resends come only from mRetry.
        volleyMultipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                1.0F));

        //adding the request to volley
        mVolleySingletonRequestQueue.add(volleyMultipartRequest);
    }

    // Takes the picture URL as its single parameter and works on a background thread; onVariables
    // starts it once when a picture URL is present.
    @SuppressLint("StaticFieldLeak")
    class RetrieveFeedTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(final String... params) {
            Bitmap bmp = null;
            try {
                URL urlConnection = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) urlConnection
                        .openConnection();

                connection.setDoInput(true);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                options.inScaled = true;
                options.inSampleSize = 10;

                connection.connect();
                InputStream input = connection.getInputStream();
                bmp = BitmapFactory.decodeStream(input, null, options);
                input.close();
                connection.disconnect();
                // A picture that the user chose meanwhile is kept.
                if (mBitmapProfileImage == null) mBitmapProfileImage = bmp;
            } catch (final IOException e) {
                // Do nothing
            }
            // No onPostExecute is defined, so the result reaches the activity only through the
            // mBitmapProfileImage assignment above.
            return bmp;
        }
    }
}
