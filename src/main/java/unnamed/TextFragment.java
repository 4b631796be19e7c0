/*
 * Displays one block of text. newInstance packs the text and a subtitle into the argument Bundle,
 * onCreate reads them back, and onCreateView puts the text into the layout's TextView.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TextFragment extends Fragment {
    private static String ARG_TEXT = "param1";
    private static String ARG_SUBTITLE = "param2";


    private String text;
    private String subtitle;


    /**
     * Values go into the arguments rather than fields, so they are still available when the
     * framework recreates the fragment through the empty constructor.
     */
    public static TextFragment newInstance(String text, String subtitle) {
        TextFragment fragment = new TextFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        args.putString(ARG_SUBTITLE, subtitle);

        fragment.setArguments(args);
        return fragment;
    }

    public TextFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            text = getArguments().getString(ARG_TEXT);
            subtitle = getArguments().getString(ARG_SUBTITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_text, container, false);
        TextView textBody = view.findViewById(R.id.textBody);

        // Appends three line breaks after the text, adding blank lines below it in the view.
        textBody.setText(text + "\n\n\n");

        return view;
    }


}
