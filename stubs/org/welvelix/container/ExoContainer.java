// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
// It holds component instances and creates what a configuration file declares.
package org.welvelix.container;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;

public class ExoContainer {
  private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^:}]+):?([^}]*)}");

  private final List<Object> components = new ArrayList<>();

  public void registerComponentInstance(Object component) {
    components.add(component);
  }

  public Object getComponentInstanceOfType(Class<?> type) {
    return components.stream().filter(type::isInstance).findFirst().orElse(null);
  }

  /**
   * Creates each component through its public constructor, with InitParams built from its value-params and the
   * registered components, then hands each component-plugin to its target component by its set-method.
   */
  public void load(InputStream configuration) throws Exception {
    Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configuration).getDocumentElement();
    for (Element component : elements(root, "component")) {
      InitParams initParams = new InitParams();
      for (Element valueParam : elements(component, "value-param")) {
        initParams.addParameter(new ValueParam(text(valueParam, "name"), resolve(text(valueParam, "value"))));
      }
      Constructor<?> constructor = Class.forName(text(component, "type")).getConstructors()[0];
      Object[] arguments = Arrays.stream(constructor.getParameterTypes())
                                 .map(type -> type == InitParams.class ? initParams : getComponentInstanceOfType(type))
                                 .toArray();
      registerComponentInstance(constructor.newInstance(arguments));
    }
    for (Element plugins : elements(root, "external-component-plugins")) {
      Object target = getComponentInstanceOfType(Class.forName(text(plugins, "target-component")));
      for (Element plugin : elements(plugins, "component-plugin")) {
        Object instance = Class.forName(text(plugin, "type")).getConstructor().newInstance();
        String setMethod = text(plugin, "set-method");
        for (Method method : target.getClass().getMethods()) {
          if (method.getName().equals(setMethod) && method.getParameterCount() == 1
              && method.getParameterTypes()[0].isInstance(instance)) {
            method.invoke(target, instance);
          }
        }
      }
    }
  }

  private static List<Element> elements(Element parent, String tagName) {
    NodeList nodes = parent.getElementsByTagName(tagName);
    List<Element> elements = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); i++) {
      elements.add((Element) nodes.item(i));
    }
    return elements;
  }

  private static String text(Element parent, String tagName) {
    return elements(parent, tagName).get(0).getTextContent().trim();
  }

  // ${name:default} is taken from the system properties
  private static String resolve(String value) {
    return VARIABLE.matcher(value).replaceAll(match -> Matcher.quoteReplacement(System.getProperty(match.group(1), match.group(2))));
  }
}
