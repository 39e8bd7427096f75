/*
 * JAX-RS message body reader and writer that turns entities into JSON and back with fastjson, for
 * any media type. The isReadable and isWriteable checks turn down stream-like types, and the
 * config object supplies the charset, features, filters and date format for each read and write.
 */
package json.jaxrs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import com.alibaba.fastjson.support.config.FastJsonConfig;

@Consumes({ "*/*" })
@Produces({ "*/*" })
@Provider
public class FastJsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {
	// Entity types of these kinds are not parsed as JSON.
	public static final Class<?> READER_TYPES[] = { InputStream.class, Reader.class };
	// Entity types of these kinds are not written as JSON.
	public static final Class<?> WRITER_TYPES[] = { InputStream.class,OutputStream.class, 
			Writer.class, StreamingOutput.class, Response.class };

	/** 字符集. */
	@Deprecated
	protected Charset charset = Charset.forName("UTF-8");

	/** 序列化特性. */
	@Deprecated
	protected SerializerFeature[] serializerFeatures = new SerializerFeature[0];

	/** 序列化过滤器. */
	@Deprecated
	protected SerializeFilter[] serializeFilters = new SerializeFilter[0];

	/** 配置项. */
	private FastJsonConfig config = new FastJsonConfig();

	/** 忽略的类型. */
	private Class<?>[] ignoredClasses = null;

	/** True when type is one of classes or extends one of them; classes may be null. */
	private static boolean isOneOf(Class<?> type, Class<?>[] classes) {
		if (classes != null) {
			for (Class<?> c : classes) {
				// Matches subclasses as well; for example ByteArrayInputStream is assignable to
				// InputStream, so it counts as one of READER_TYPES.
				if (c.isAssignableFrom(type)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return !isOneOf(type, READER_TYPES) && !isOneOf(type, ignoredClasses);
	}

	public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
		// Passing genericType lets generic targets such as List of a bean keep their element type
		// during parsing.
		return JSON.parseObject(entityStream, config.getCharset(), genericType, config.getFeatures());
	}

	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return !isOneOf(type, WRITER_TYPES) && !isOneOf(type, ignoredClasses);
	}

	/** The length is not known before writing. */
	public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// In JAX-RS, -1 means the length is unknown.
		return -1;
	}

	public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
		// Writes with the config's charset, serialize config, filters and date format, plus
		// fastjson's default generate features and the configured serializer features.
		JSON.writeJSONString(entityStream, config.getCharset(), t, config.getSerializeConfig(), config.getSerializeFilters(),
				config.getDateFormat(), JSON.DEFAULT_GENERATE_FEATURE, config.getSerializerFeatures());
	}
}
