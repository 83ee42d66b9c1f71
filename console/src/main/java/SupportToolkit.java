import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

public class SupportToolkit {
	public static Image getImage(String nameResource){
		URL urlJar = ClassLoader.getSystemResource("ConsoleQuery1C.class");
		String urlStr = urlJar.toString();
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		/*
		 * Определяем по URL главного класса, запущена программа из каталога
		 * или из jar-файла. Сложные цепочки загрузчиков классов не учитываются.
		 */  
		if(urlStr.substring(0,5).equals("file:")){
			return toolkit.getImage(nameResource);
		}else if(urlStr.substring(0,9).equals("jar:file:")){
			// The jar path lies between the prefix and "!/", e.g. "jar:file:/app/c.jar!/X.class"
			// gives "/app/c.jar".
			int from = "jar:file:".length();
			int to = urlStr.indexOf("!/");		
			JarResources jar = new JarResources(urlStr.substring(from,to));
			return toolkit.createImage(jar.getResource(nameResource));		
		}else{
			// Any other scheme yields no image.
			return null;
		}
	}
}
