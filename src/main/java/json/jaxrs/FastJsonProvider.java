package json.jaxrs;

import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import com.alibaba.fastjson.support.config.FastJsonConfig;

/**
 * Declared for every media type in both directions, so it is offered for any request and response
 * body.
 */
@Consumes({ "*/*" })
@Produces({ "*/*" })
@Provider
public class FastJsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {
	// The public type lists cover raw stream and reader types, plus the JAX-RS StreamingOutput and
	// Response types for writing.
	public static final Class<?> READER_TYPES[] = { InputStream.class, Reader.class };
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
}
