/* Stand-in for the process-engine client API (filenet.vw.api): common part of the definition objects
 * (name, description, attributes); definitions are serializable so that workflow collections and
 * configurations can be written to and read back from streams. */
package filenet.vw.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

abstract class Defn implements Serializable {
	String name, description;
	VWAttributeInfo attributes = new VWAttributeInfo();

	public String getName() { return name; }
	public void setName(String v) { name = v; }
	public String getDescription() { return description; }
	public void setDescription(String v) { description = v; }
	public VWAttributeInfo getAttributeInfo() { return attributes; }
	public void setAttributeInfo(VWAttributeInfo v) { attributes = v == null ? new VWAttributeInfo() : v; }

	/**
	 * Definitions are written with Java object serialization, so only this stub's read can load
	 * them back, whereas the process engine's definition files are XML.
	 */
	static void write(Object o, OutputStream out) {
		try {
			ObjectOutputStream oo = new ObjectOutputStream(out);
			oo.writeObject(o);
			oo.flush();
		} catch (Exception e) {
			throw new VWException("vw.api.WriteFailed", "Cannot write definition: " + e, e);
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T read(InputStream in, Class<T> type) {
		try {
			Object o = new ObjectInputStream(in).readObject();
			if (!type.isInstance(o))
				throw new VWException("vw.api.ReadFailed", "The stream holds no " + type.getSimpleName());
			return (T) o;
		} catch (VWException e) {
			throw e;
		} catch (Exception e) {
			throw new VWException("vw.api.ReadFailed", "The stream holds no " + type.getSimpleName() + " written by this engine: " + e, e);
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T copy(T o) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		write(o, b);
		return (T) read(new ByteArrayInputStream(b.toByteArray()), o.getClass());
	}

	static <T> T find(Collection<T> c, String name) {
		for (T d : c)
			if (d instanceof Defn && ((Defn) d).name != null && ((Defn) d).name.equalsIgnoreCase(name))
				return d;
		return null;
	}

	static <T> T named(Map<String, T> m, String name) { return name == null ? null : m.get(name.toLowerCase()); }
}
