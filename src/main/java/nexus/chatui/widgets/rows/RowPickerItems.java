/*
 * Builds a scrollable attachment picker: a thin grey divider above two centred lines that hold six
 * picker buttons for camera, video, gallery, file, contact and location. init only creates and
 * styles the buttons and attaches none of them. setOrentation must run at least once, and again
 * whenever the orientation changes. It clears both lines, lays the buttons out as one line in
 * landscape or as three over three otherwise, and sets the horizontal padding to match.
 */
package nexus.chatui.widgets.rows;

import static nexus.appui.Theme.dp;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nexus.appui.Theme;
import nexus.chatui.R;
import nexus.chatui.widgets.PickerFloatingButton;

public class RowPickerItems extends ScrollView {

    public PickerFloatingButton camera;
    public PickerFloatingButton video;
    public PickerFloatingButton gallery;
    public PickerFloatingButton file;
    public PickerFloatingButton contact;
    public PickerFloatingButton location;
    /**
     * The two horizontal lines that setOrentation fills; secondLine stays empty in landscape.
     */
    private LinearLayout firstLine,secondLine;
    public RowPickerItems(@NonNull Context context) {
        super(context);
        init(context);
    }

    public RowPickerItems(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RowPickerItems(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    void init(Context ctx){

        setLayoutParams(new FrameLayout.LayoutParams(-1,-1));
        setBackgroundColor(Theme.INSTANCE.getColor("key_emojiBackground"));
        LinearLayout mainLayout=new LinearLayout(ctx);
        // mainLayout is the ScrollView's only direct child, as ScrollView allows no more than one.
        addView(mainLayout,-1,-1);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        View view=new View(ctx);
        // A view 1px tall forms the divider at the top.
        mainLayout.addView(view,-1,1);
        view.setBackgroundColor(Theme.INSTANCE.getColor("key_greyColor"));


        firstLine=new LinearLayout(ctx);
        mainLayout.addView(firstLine,-1,-2);
        firstLine.setOrientation(LinearLayout.HORIZONTAL);
        firstLine.setGravity(Gravity.CENTER);

        secondLine=new LinearLayout(ctx);
        mainLayout.addView(secondLine,-1,-2);
        secondLine.setOrientation(LinearLayout.HORIZONTAL);
        secondLine.setGravity(Gravity.CENTER);


        // Each button gets a fixed ARGB colour, a string resource label and an icon; no button is
        // added to a layout here.
        camera =new PickerFloatingButton(ctx);
        camera.setColor(0xffAAAAAA);
        camera.setName(R.string.camera);
        camera.setImage(R.drawable.ic_back_camera_black_24dp);

        video=new PickerFloatingButton(ctx);
        video.setColor(0xffE37179);
        video.setName(R.string.video);
        video.setImage(R.drawable.ic_local_movies_black_24dp);

        gallery=new PickerFloatingButton(ctx);
        gallery.setColor(0xffA47AD9);
        gallery.setName(R.string.gallery);
        gallery.setImage(R.drawable.ic_photo_black_24dp);

        file=new PickerFloatingButton(ctx);
        file.setColor(0xff0099CC);
        file.setName(R.string.file);
        file.setImage(R.drawable.ic_file);


        contact=new PickerFloatingButton(ctx);
        contact.setColor(0xff00DDFF);
        contact.setName(R.string.contact);
        contact.setImage(R.drawable.ic_person_black_24dp);

        location=new PickerFloatingButton(ctx);
        location.setColor(0xff0BAB1E);
        location.setName(R.string.location);
        location.setImage(R.drawable.ic_place_black_24dp);

    }

    public void setOrentation(int orentation) {
        // Wrap-size params centred horizontally, reused for every button.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-2,-2);
        params.gravity=Gravity.CENTER_HORIZONTAL;
        int padding=dp(15);
        // Clearing both lines first lets this method run repeatedly; re-adding a button that still
        // had a parent would throw IllegalStateException.
        firstLine.removeAllViews();
        secondLine.removeAllViews();
        firstLine.addView(camera,params);
        firstLine.addView(video,params);
        firstLine.addView(gallery,params);

        // Landscape puts all buttons on one line with tighter padding
        if(orentation== Configuration.ORIENTATION_LANDSCAPE){
            firstLine.addView(file,params);
            firstLine.addView(contact,params);
            firstLine.addView(location,params);

            // The tighter padding fits all six buttons on one line, while the two-line layouts
            // keep dp(15) for three per line.
            padding=dp(5);
        }
        else {

            // Portrait and any other value, such as ORIENTATION_UNDEFINED, both put file, contact
            // and location on the second line.
            if(orentation==Configuration.ORIENTATION_PORTRAIT){
                secondLine.addView(file,params);
                secondLine.addView(contact,params);
                secondLine.addView(location,params);
            }
            else {
                secondLine.addView(file,params);
                secondLine.addView(contact,params);
                secondLine.addView(location,params);
            }
        }

        // Padding is reapplied to every button on each call, so a button that moves between
        // layouts picks up the new spacing.
        camera.setPadding(padding,0,padding,0);
        gallery.setPadding(padding,0,padding,0);
        file.setPadding(padding,0,padding,0);
        location.setPadding(padding,0,padding,0);
        contact.setPadding(padding,0,padding,0);
        video.setPadding(padding,0,padding,0);
        Log.d("setOrentation", "setOrentation: "+orentation);

    }
}
