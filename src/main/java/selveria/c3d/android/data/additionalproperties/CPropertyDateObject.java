/*
 * Holds a named property whose value is a date string, reducing timestamp input of the form
 * "yyyy-MM-dd HH:mm:ss.S" to just its "yyyy-MM-dd" part when the first constructor can parse it.
 */
package selveria.c3d.android.data.additionalproperties;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CPropertyDateObject extends CPropertyTypeObject{

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public CPropertyDateObject(String name, String date, String type){
        try{
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
            Date d = format.parse(date);
            String newFormat = dateFormat.format(d);
            date = newFormat;
        }catch (Exception e){}finally {
            // This runs whether or not parsing failed, so input that cannot be parsed is stored
            // unchanged rather than reformatted.
            this.date = date;
            setPropName(name);
            this.type = type;
        }
    }



    private String date;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public CPropertyDateObject(String propName, String date){
        this.date = date;
        setPropName(propName);
    }
}
