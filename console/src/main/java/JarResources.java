import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Ресурсы (картинки) из jar-файла, из которого запущена программа.
 */
public class JarResources {
	private final String jarFileName;

	/**
	 * Путь к jar-файлу может быть в URL-кодировке, например "/app/my%20dir/c.jar".
	 */
	public JarResources(String jarFileName){
		this.jarFileName = new File(URI.create("file:" + jarFileName)).getPath();
	}

	/**
	 * Возвращает содержимое ресурса или null, если его нет в jar-файле.
	 */
	public byte[] getResource(String name){
		try{
			JarFile jar = new JarFile(jarFileName);
			try{
				ZipEntry entry = jar.getEntry(name);
				if(entry == null) return null;
				InputStream in = jar.getInputStream(entry);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for(int n = in.read(buf); n > 0; n = in.read(buf)){
					out.write(buf, 0, n);
				}
				in.close();
				return out.toByteArray();
			}finally{
				jar.close();
			}
		}catch(Exception e){
			System.err.println("Не удалось прочитать ресурс " + name + ": " + e.getMessage());
			return null;
		}
	}
}
