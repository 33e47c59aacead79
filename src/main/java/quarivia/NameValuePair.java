/*
 * A mutable name and value pair of strings; the int constructor stores the value as its decimal
 * text.
 */
package quarivia;

public class NameValuePair {

  public String name = ""; 
  public String value = "";


  public NameValuePair(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public NameValuePair(String name, int value) {
    this.name = name;
    this.value = Integer.toString(value);
  }

}
