/*
 * Shows a date picker dialog and, once the user picks a date, formats it as "yyyy-MM-dd" and hands
 * it to the fragment registered through setData. The dialog opens on today's date unless setDate
 * supplied another start. The fragment tag chooses the receiver: the job-card date tag goes to a
 * CJobCardInfoFragment, the create tag to a CCreatePinFragment, and any other tag to a
 * CPinAnnotationInfoFragment. Each receiver gets the stored position back along with the date.
 */
package selveria.c3d.android.data.annotation;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;

import selveria.c3d.android.R;
import selveria.c3d.android.data.jobcards.CJobCardInfoFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CDatePickerFrag extends DialogFragment implements DatePickerDialog.OnDateSetListener{

    int startDay;
    int startMonth;
    int startYear;
    private Context   context;
    Calendar c = Calendar.getInstance();
    Fragment          frag;
    String            fragmentTag;
    int               currentPosition;
    /**
     * Month is zero-based, as Calendar and DatePickerDialog expect; call this before the dialog is
     * created for it to take effect.
     */
    public void setDate(int year, int month, int day)
    {
        startYear = year;
        startMonth = month;
        startDay   = day;
    }

    public CDatePickerFrag(){
        startYear  = c.get(Calendar.YEAR);
        startMonth = c.get(Calendar.MONTH);
        startDay =   c.get(Calendar.DAY_OF_MONTH);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
     context = getActivity();

        return new DatePickerDialog(context,this,startYear,startMonth,startDay);
    }
    /**
     * Must be called before a date is chosen, because onDateSet reads fragmentTag without a null
     * check; current_pos is passed back unchanged so the receiver knows which row the date belongs
     * to.
     */
    public void setData(int current_pos, String fragTag, Fragment fragment)
    {
        currentPosition = current_pos;
        fragmentTag     = fragTag;
        frag            = fragment;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        startYear =year;
        startMonth =monthOfYear;
        startDay =dayOfMonth;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR,startYear);
        calendar.set(Calendar.DAY_OF_MONTH,startDay);
        calendar.set(Calendar.MONTH,startMonth);

        // SimpleDateFormat prints months one-based, so a zero-based picker month of 0 comes out as
        // "01".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String date = simpleDateFormat.format(calendar.getTime());

        if(fragmentTag.equalsIgnoreCase(getString(R.string.JobCard_Date))) {
            // If frag is not the type expected for the tag, the chosen date is dropped.
            if(frag instanceof CJobCardInfoFragment) {
                CJobCardInfoFragment fragment;
                fragment = (CJobCardInfoFragment) frag;
                fragment.setDate(currentPosition, date);
            }
        }
        else if(fragmentTag.equalsIgnoreCase( getString(R.string.creat_tag)))
        {
            if(frag instanceof CCreatePinFragment) {
                CCreatePinFragment fragment;
                fragment = (CCreatePinFragment) frag;
                fragment.setDate(currentPosition, date);
            }
        }
        else
        {

            if(frag instanceof CPinAnnotationInfoFragment) {
                CPinAnnotationInfoFragment fragment;
                fragment = (CPinAnnotationInfoFragment) frag;
                fragment.setDate(currentPosition, date);
            }
        }

    }
}
