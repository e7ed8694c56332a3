// Stand-in host's own part: the attribute values of one object, with the host's string forms (see README: stubs/).
package host;

import com.peltetec.wssdk.WSAttributeNotSupportedException;
import com.peltetec.wssdk.attribute.*;
import com.peltetec.wssdk.user.WSUser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.*;

public class Attributes implements WSAttributable {
    private final Class<?> kind;
    private final Map<String, Object> values = new HashMap<>();

    /** @param kind the SDK type whose attribute descriptors apply (WSProject, WSTask, WSUser, WSProjectGroup) */
    public Attributes(Class<?> kind) { this.kind = kind; }

    private WSAttributeDescriptor descriptor(String name) {
        WSAttributeDescriptor d = Store.get().attributeDescriptors(kind).get(name);
        if (d == null) throw new WSAttributeNotSupportedException("Attribute not supported: " + name);
        return d;
    }

    public Object getRaw(String name) { return values.get(name); }

    public void setRaw(String name, Object value) { values.put(name, value); }

    public WSAttributeValue getAttributeValue(String name) {
        WSAttributeDescriptor d = descriptor(name);
        WSAttributeDescriptorType t = d.getDescriptorType();
        if (t == WSAttributeDescriptorType.BOOLEAN_TYPE) return new WSBooleanAttributeValue(this, d);
        if (t == WSAttributeDescriptorType.DATE_TYPE) return new WSDateAttributeValue(this, d);
        if (t == WSAttributeDescriptorType.INTEGER_TYPE) return new WSIntegerAttributeValue(this, d);
        if (t == WSAttributeDescriptorType.SELECT_TYPE) return new WSSelectStringAttributeValue(this, d);
        if (t == WSAttributeDescriptorType.USER_TYPE) return new WSUserAttributeValue(this, d);
        if (t == WSAttributeDescriptorType.FILE_TYPE) return new WSFileAttributeValue(this, d);
        return new WSAttributeValue(this, d);
    }

    public String getAttribute(String name) {
        descriptor(name);
        return getString(name);
    }

    /** Text form: booleans "true"/"false", users their id, dates epoch ms, files their stored names (CSV). */
    public String getString(String name) {
        Object v = values.get(name);
        if (v == null) return null;
        if (v instanceof WSUser) return String.valueOf(((WSUser) v).getId());
        if (v instanceof Date) return String.valueOf(((Date) v).getTime());
        if (v instanceof File[]) {
            File[] files = (File[]) v;
            if (files.length == 0) return null;
            StringBuilder b = new StringBuilder();
            for (File f : files) b.append(b.length() > 0 ? "," : "").append(f.getName());
            return b.toString();
        }
        return v.toString();
    }

    public void setAttribute(String name, String value) {
        WSAttributeDescriptorType t = descriptor(name).getDescriptorType();
        if (value == null) {
            values.remove(name);
        } else if (t == WSAttributeDescriptorType.BOOLEAN_TYPE) {
            values.put(name, Boolean.valueOf(value));
        } else if (t == WSAttributeDescriptorType.INTEGER_TYPE) {
            values.put(name, value.isEmpty() ? null : Integer.valueOf(value));
        } else if (t == WSAttributeDescriptorType.USER_TYPE) {
            values.put(name, value.isEmpty() ? null : Store.get().user(Integer.parseInt(value)));
        } else if (t == WSAttributeDescriptorType.DATE_TYPE) {
            values.put(name, value.isEmpty() ? null : parseDate(value));
        } else if (t == WSAttributeDescriptorType.FILE_TYPE) {
            List<File> files = new ArrayList<>();
            for (String n : value.split(",")) if (!n.trim().isEmpty()) files.add(new File(storageFolder(), n.trim()));
            values.put(name, files.toArray(new File[0]));
        } else {
            values.put(name, value);
        }
    }

    /** Epoch milliseconds or a SHORT date of the host's regional settings. */
    static Date parseDate(String value) {
        try {
            return new Date(Long.parseLong(value));
        } catch (NumberFormatException e) {
            try {
                return DateFormat.getDateInstance(DateFormat.SHORT, Store.get().regionalLocale()).parse(value);
            } catch (ParseException pe) {
                throw new IllegalArgumentException("Not a date: " + value);
            }
        }
    }

    /** The folder the host keeps file attributes in: file_attribute_storage of config/general.properties, else the temp folder's attributes/. */
    public static File storageFolder() {
        String root = null;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("config/general.properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                root = p.getProperty("file_attribute_storage");
            }
        } catch (IOException e) {
            root = null;
        }
        File folder = root == null || root.isEmpty() ? new File(Store.get().temporaryDirectory(), "attributes") : new File(root);
        folder.mkdirs();
        return folder;
    }

    /** Copies each file from outside the storage folder into it as unique_name; stored files are kept. */
    public static File[] storeFiles(File[] files) {
        if (files == null) return new File[0];
        File folder = storageFolder();
        File[] stored = new File[files.length];
        try {
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (folder.getCanonicalFile().equals(f.getCanonicalFile().getParentFile())) {
                    stored[i] = f;
                } else {
                    stored[i] = new File(folder, UUID.randomUUID().toString().replace("-", "") + "_" + f.getName());
                    Files.copy(f.toPath(), stored[i].toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot store file attribute", e);
        }
        return stored;
    }
}
