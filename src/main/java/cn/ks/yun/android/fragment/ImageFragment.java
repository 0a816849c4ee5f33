/*
 * Shows one image file in a PhotoView. newInstance stores the XFile as a Parcelable argument;
 * onCreate turns its xid into a big-image URL, and onCreateView starts loading it with
 * SybedorApplication.loadGif. The progress bar stays visible until that load either succeeds or
 * fails. onResume and onPause mark the start and end of the page in the statistics SDK.
 */
package cn.ks.yun.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import cn.ks.yun.android.SybedorApplication;
import cn.ks.yun.android.R;
import cn.ks.yun.android.bean.XFile;
import cn.ixdetor.android.URLConstant;

import com.bm.library.PhotoView;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class ImageFragment extends Fragment {


    PhotoView image;
    ProgressBar mProgressBar;

    private String imageUrl;

    public static ImageFragment newInstance(XFile file) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putParcelable("image",file);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The system re-creates fragments with this constructor and restores their arguments, which is
     * why the file is passed through newInstance's Bundle.
     */
    public ImageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments()!=null){
            XFile xFile = getArguments().getParcelable("image");
            // The URL is built once here; without arguments imageUrl stays null and is still
            // passed to loadGif.
            imageUrl = URLConstant.getBigImgUrl(getActivity(),xFile.xid,0L);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MiStatInterface.recordPageStart(getActivity(),"imageView");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with recordPageStart in onResume.
        MiStatInterface.recordPageEnd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        image = view.findViewById(R.id.image_view);
        image.enable();
        mProgressBar = view.findViewById(R.id.progressBar);
        // Both callbacks only hide the progress bar, so a failed load leaves the view without an
        // image and without an error message.
        SybedorApplication.loadGif(getActivity(), imageUrl, image, new SybedorApplication.ImageCallBack() {
            @Override
            public void onFail() {
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSucecc() {
                mProgressBar.setVisibility(View.GONE);
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
