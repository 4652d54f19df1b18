/*
 * Rebuilds a FastJsonResponse.Field from a Parcel. FilePicker.readObjectHeader gives the position
 * where the object ends, and createFromParcel reads tagged entries until that position, storing
 * each in a local by its field id and skipping ids it does not know. After the loop, ensureAtEnd
 * is called with the same end and the nine collected values go to the Field constructor; an id
 * that never appears keeps its default of 0, false or null. newArray supplies arrays for the
 * Parcelable.Creator contract.
 */
package app.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.converter.zaa;
import com.google.android.gms.common.server.response.FastJsonResponse;

import helpers.FilePicker;

public final class FieldCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = FilePicker.readObjectHeader(parcel);
        int version = 0;
        String typeName = null;
        String outName = null;
        zaa converter = null;
        int fieldId = 0;
        boolean outArray = false;
        boolean inArray = false;
        int outType = 0;
        int inType = 0;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The char cast keeps the header's low 16 bits as the field id, so a header of
            // 0x00040006 selects case 6.
            switch ((char) (header)) {
                case 1: {
                    version = FilePicker.readInt(parcel, header);
                    break;
                }
                case 2: {
                    inType = FilePicker.readInt(parcel, header);
                    break;
                }
                case 3: {
                    inArray = FilePicker.readBoolean(parcel, header);
                    break;
                }
                case 4: {
                    outType = FilePicker.readInt(parcel, header);
                    break;
                }
                case 5: {
                    outArray = FilePicker.readBoolean(parcel, header);
                    break;
                }
                case 6: {
                    outName = FilePicker.readString(parcel, header);
                    break;
                }
                case 7: {
                    fieldId = FilePicker.readInt(parcel, header);
                    break;
                }
                case 8: {
                    typeName = FilePicker.readString(parcel, header);
                    break;
                }
                case 9: {
                    converter = (zaa) FilePicker.readParcelable(parcel, header, zaa.CREATOR);
                    break;
                }
                default: {
                    // An unknown id is passed with its header to FilePicker.skipField, and the
                    // loop then goes on with the next entry.
                    FilePicker.skipField(parcel, header);
                    break;
                }
            }
        }
        FilePicker.ensureAtEnd(parcel, end);
        // Arguments are passed in field-id order, 1 through 9.
        return new FastJsonResponse.Field<>(version, inType, inArray, outType, outArray, outName, fieldId, typeName, converter);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FastJsonResponse.Field[size];
    }
}
