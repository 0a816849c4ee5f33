/*
 * Classifies extensions into numbered types 0 to 4, with 5 for anything else, and holds
 * column-name tables indexed by those numbers. The static block fills TYPE_INDEX from the comma
 * lists in TYPE_EXTS, so each lower-case extension maps to a shared array of its types. Image
 * extensions map to both 0 and 1. Every lookup lower-cases its input, so matching ignores case;
 * OLC_TYPE is a separate suffix list used only by isOlcType.
 */
package cn.ixdetor.android.kss;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.HashMap;

public class TypeDefine {
    public static final String[] OLC_TYPE = new String[] {
            "jpg", "jpeg", "gif", "bmp", "png", "psd",
            "html", "txt", "doc", "docx", "ppt", "pptx",
            "xls", "xlsx", "pdf", "mp4", "mp3"
    };
    
    /**
     * The five name tables and TYPE_SIZE_LIMIT are parallel arrays indexed by type 0 to 4;
     * getTypeCount returns their length.
     */
    private static final String[] TYPE_NAMES = new String[] {
        "type_photo", "type_photo_limit", 
        "type_audio", "type_video", "type_doc"
    };
    private static final String[] TYPE_CREATE_PREVIEW_NAMES = new String[] {
        "img_cpre", "img_limit_cpre",
        "aud_cpre", "mov_cpre", "doc_cpre"
    };
    private static final String[] TYPE_PREVIEW_NAMES = new String[] {
        "img_pre", "img_limit_pre", 
        "aud_pre", "mov_pre", "doc_pre"
    };
    private static final String[] TYPE_CREATE_NAMES = new String[] {
        "img_createtime", "img_limit_createtime", 
        "aud_createtime", "mov_createtime", "doc_createtime"
        
    };
    private static final String[] TYPE_MODIFY_NAMES = new String[] {
        "img_modifytime", "img_limit_modifytime", 
        "aud_modifytime", "mov_modifytime", "doc_modifytime"
    };
    /**
     * Only type 1 has a nonzero entry, 100 * 1024 = 102400.
     */
    private static final int[] TYPE_SIZE_LIMIT = new int[] {
        0, 100 * 1024, 0, 0, 0
    };
    
    /**
     * Index 1 repeats index 0; the static block registers the image list once for both types, so
     * it never reads index 1.
     */
    private static final String[] TYPE_EXTS = new String[] {
        "png,jpg,bmp,jpeg,gif,jpe,psd", 
        "png,jpg,bmp,jpeg,gif,jpe,psd",
        "mp3,wma,aac,ape,flac,lpcm,ac3,wav,ra,m4a", 
        "wmv,mpg,mpeg,vob,ts,mov,mkv,mp4,avi,3gp,rmvb,rm,flv",
        "pdf,doc,wps,csv,prn,xls,et,ppt,dps,txt,rtf,docx,xlsx,pptx"
    };
    
    private static final HashMap<String, int[]> TYPE_INDEX
            = new HashMap<String, int[]>();
    private static final SparseArray<int[]> TYPE_INDEX_GROUP
            = new SparseArray<int[]>(); 
    // 类型: 0 图片, 1 限制大小的图片, 2 音频, 3 视频, 4 文档, 5 其他
    static {
        // Image extensions share the two-element array {0, 1}, so a jpg counts as both type 0 and
        // type 1.
        insertTypes(TYPE_EXTS[0], 
                new int[] {0,
                1});
        insertTypes(TYPE_EXTS[2], new int[] {2});
        insertTypes(TYPE_EXTS[3], new int[] {3});
        insertTypes(TYPE_EXTS[4], new int[] {4});
    }
    
    private static void insertTypes(String types, int[] typeIndexes) {
        // Lower-cased here so that lookups, which lower-case their input, match regardless of
        // case; one array instance is shared by every extension in the list.
        String[] typeArray = types.toLowerCase().split(",");
        for (String type : typeArray) {
            TYPE_INDEX.put(type, typeIndexes);
        }
        for (int typeIndex : typeIndexes) {
            TYPE_INDEX_GROUP.put(typeIndex, typeIndexes);
        }
    }
    
    private static TypeDefine sInstance;
    private TypeDefine() {}
    
    /**
     * Created on the first call and reused by every later call.
     */
    public static TypeDefine getDefine() {
        if (sInstance == null) {
            sInstance = new TypeDefine();
        }
        return sInstance;
    }
    
    /**
     * Returns the shared table array, so "JPG" gives {0, 1}; an empty, null or unknown extension
     * gives a new {5}.
     */
    public int[] getType(String extension) {
        int[] res;
        if (TextUtils.isEmpty(extension)) {
            res = new int[] {5};
        } else {
            res = TYPE_INDEX.get(extension.toLowerCase());
            if (res == null) {
                res = new int[] {5};
            }
        }
        
        return res;
    }
    
    public static String[] getCountColumns() {
        return TYPE_NAMES;
    }
    
    public static String[] getPreviewColumns() {
        return TYPE_PREVIEW_NAMES;
    }
    
    public static int[] getSizeLimits() {
        return TYPE_SIZE_LIMIT;
    }
    
    public static int getTypeCount() {
        return TYPE_NAMES.length;
    }
    
    /**
     * The tables are filled by the static block, so nothing is left to load.
     */
    public static void ensureLoaded() {
    }
    
    /**
     * Only the counted types 0 to 4: an empty or unknown extension gives an empty array.
     */
    public static int[] getTypesOfExtension(String extension) {
        int[] res = TextUtils.isEmpty(extension) ? null : TYPE_INDEX.get(extension.toLowerCase());
        return res == null ? new int[0] : res;
    }
    
    /**
     * The union of the types of a "/jpg/mp3/" list, or null when none is known.
     */
    public static int[] getTypesOfExtensions(String extensions) {
        boolean[] found = new boolean[getTypeCount()];
        int count = 0;
        // A null list counts as empty, and the empty segments around the slashes add no types. For
        // "/jpg/mp3/", jpg marks 0 and 1 and mp3 marks 2, giving {0, 1, 2} in ascending order.
        for (String ext : TextUtils.split(extensions == null ? "" : extensions, "/")) {
            for (int type : getTypesOfExtension(ext)) {
                if (!found[type]) {
                    found[type] = true;
                    count++;
                }
            }
        }
        if (count == 0) return null;
        int[] res = new int[count];
        for (int type = 0, i = 0; type < found.length; type++) {
            if (found[type]) res[i++] = type;
        }
        return res;
    }
    
    public static boolean isOlcType(String ext) {
        if (!TextUtils.isEmpty(ext)) {
            boolean res = false;
            for(String iter : OLC_TYPE) {
                // Suffix test on the lower-cased input, so "JPEG" matches "jpeg" and a longer
                // string such as "file.pdf" matches "pdf".
                if (ext.toLowerCase().endsWith(iter)) {
                    res = true;
                    break;
                }
            }
            return res;
        }
        return false;
    }
}
