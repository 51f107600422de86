/*
 * Loads the gallery entries requested with type "2" from the server into a single-column
 * RecyclerView list. onCreateView reads the saved language, sets up the list and the shared Volley
 * queue, then calls LoadVideoData. LoadVideoData posts the request and parses the All_Gallery
 * array of the reply into VideoModel items in models. If the fragment is still visible, it sets a
 * VideoAdapter over them. Network errors go to RetryLimit, which may call LoadVideoData again.
 */
package my.obnenia.nour.visage2.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import my.obnenia.nour.visage2.Adapter.VideoAdapter;
import my.obnenia.nour.visage2.Decoration.VerticalSpaceItemDecoration;
import my.obnenia.nour.visage2.MainApp.MainApp;
import my.obnenia.nour.visage2.Model.VideoModel;
import my.obnenia.nour.visage2.Network.RetryLimit;
import my.obnenia.nour.visage2.Network.VolleySingleton;
import my.obnenia.nour.visage2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoFragment extends Fragment {
    /**
     * Keys used by newInstance to write the two strings into the arguments Bundle, and by onCreate
     * to read them.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private RecyclerView mRecyclerViewVideos;
    /**
     * Starts empty in onCreateView and is only appended to by the response listener.
     */
    private ArrayList<VideoModel> models;
    private SharedPreferences mSharedPreferences;
    private String filename = "VisageApp";

    private String mParam1;
    private String mParam2;
    private RequestQueue mVolleySingletonRequestQueue;
    /**
     * One RetryLimit per fragment instance, shared by every retry of this fragment's load.
     */
    private final RetryLimit mRetry = new RetryLimit();
    private ProgressBar mProgressBar;
    /**
     * Set only in onCreateView. getParams reads it when the request is built, so a later language
     * change needs a new view.
     */
    private String mLoadedLang;

    public VideoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment VideoFragment.
     */
    public static VideoFragment newInstance(String param1, String param2) {
        // Arguments are kept in the Bundle because the framework recreates fragments through the
        // empty constructor and restores only their arguments.
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No arguments exist when the bare constructor was used; both params are then left null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        // If no "Lang" has been saved, requests use "EN". This must be read
        // before LoadVideoData, whose getParams sends it.
        mSharedPreferences = getActivity().getSharedPreferences(filename, Context.MODE_PRIVATE);
        mLoadedLang = mSharedPreferences.getString("Lang", "EN");
        mRecyclerViewVideos = (RecyclerView) view.findViewById(R.id.rvVideos);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Hidden until LoadVideoData shows it.
        mProgressBar.setVisibility(View.GONE);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // The value 20 is passed as is, with no density conversion. The decoration is added before
        // the layout manager, which RecyclerView accepts.
        mRecyclerViewVideos.addItemDecoration(new VerticalSpaceItemDecoration(20));
        mRecyclerViewVideos.setLayoutManager(linearLayoutManager);
        VolleySingleton mVolleySingleton = VolleySingleton.getsInstance();
        mVolleySingletonRequestQueue = mVolleySingleton.getRequestQueue();
        models = new ArrayList<>();
        // Runs after the bar, queue and list exist, since the request and its listeners use them.
        LoadVideoData();
        return view;
    }

    private void LoadVideoData() {
        // Made visible on every attempt, retries included.
        mProgressBar.setVisibility(View.VISIBLE);
        // A form POST with the body from getParams. Volley runs the listeners on the main thread,
        // so they can update views.
        StringRequest mStringRequestVideos = new StringRequest(StringRequest.Method.POST, MainApp.GetGalleryUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject mJsonObjectVideo;
                        try {
                            mJsonObjectVideo = new JSONObject(response);
                            // A missing or non-boolean IsSuccess throws JSONException and lands in
                            // the catch below.
                            if (mJsonObjectVideo.getBoolean("IsSuccess")) {
                                // The spinner is hidden on any answer.
                                mProgressBar.setVisibility(View.GONE);
                                // Each entry must have Gallery_ID, URL and Title. A missing one
                                // jumps to the catch, leaving earlier entries in models and no
                                // adapter set.
                                JSONArray all_gallery = mJsonObjectVideo.getJSONArray("All_Gallery");
                                for (int i = 0; i < all_gallery.length(); i++) {
                                    JSONObject jsonObjectVideoDes = all_gallery.getJSONObject(i);
                                    String gallery_id = jsonObjectVideoDes.getString("Gallery_ID");
                                    String url = jsonObjectVideoDes.getString("URL");
                                    String title = jsonObjectVideoDes.getString("Title");
                                    // VideoModel takes title, URL, then id, which is a different
                                    // order from PhotoModel's constructor.
                                    VideoModel videoModel = new VideoModel(title, url,gallery_id);
                                    models.add(videoModel);
                                }
                                // The reply may come after the fragment has gone off screen. The
                                // adapter is then skipped, but the items stay in models.
                                if (VideoFragment.this.isVisible()) {
                                    VideoAdapter mVideoAdapter = new VideoAdapter(getActivity(), models);
                                    mRecyclerViewVideos.setAdapter(mVideoAdapter);
                                }

                            } else {
                                mProgressBar.setVisibility(View.GONE);
                                // The application's context, as the fragment may be detached by now.
                                Toast.makeText(MainApp.getAppContext(), mJsonObjectVideo.getString("ErrorMessage"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException err) {
                            // Bad JSON only hides the bar and prints the trace. Nothing is shown
                            // to the user and nothing is retried.
                            mProgressBar.setVisibility(View.GONE);
                            err.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Sent again after a growing delay, three times at most; then RetryLimit says
                // that the server could not be reached and the wait ends.
                if (!mRetry.again(new Runnable() {
                    @Override
                    public void run() {
                        // Sends a new request. models is kept as is, and a failed attempt added
                        // nothing to it.
                        LoadVideoData();
                    }
                })) mProgressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // PhotoFragment uses the same URL with "1".
                params.put("Gallery_Type", "2");
                params.put("User_ID", "");
                params.put("Lang", mLoadedLang);
                return params;
            }
        };
        // Added to the shared queue and sent asynchronously; onCreateView does not wait for the
        // reply.
        mVolleySingletonRequestQueue.add(mStringRequestVideos);
    }
}
