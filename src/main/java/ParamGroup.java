/*
 * Holds a named set of name/value pairs, keyed by name in a hash map, with a nesting string kept
 * alongside. Lookups by name return the stored value or a fallback. dup makes a separate map,
 * while the copy constructor shares the source's map.
 */
import java.util.HashMap;
import java.util.Map;

public class ParamGroup {

  public static class Param {
    public String name = null;
    public String value = null;
    public Param(String n, String v) {
      name = n;
      value = v;
    }
  }
  
  // Instance Vars.
  
  public String name;
  public String nesting;
  
  private HashMap params = null;

  // Methods.
  
  public String getParam(String name) {
    // Returns null both when the name is absent and when it maps to a Param whose value is null,
    // so the default overload falls back in either case.
    if (params.containsKey(name)) {
      return ((Param) params.get(name)).value;
    }
    return null;
  }
  
  public String getParam(String name, String default_value) {
    String value = getParam(name);
    if (value != null) {
      return value;
    }
    return default_value;
  }
  
  public boolean hasParam(String name) {
    return params.containsKey(name);
  }
  
  public int size() {
    return params.size();
  }
  
  public Param getParam(int idx) {
    if (idx >= 0 && idx < size()) {
      // The index follows the hash map's iteration order, so a given Param's position can shift
      // after any add.
      return (Param) params.values().toArray()[idx];
    }
    return null;
  }
  
  public Map getParams() {
    return params;
  }
  
  public void addParam(Param p) {
    // A second Param with the same name replaces the first.
    params.put(p.name, p);
  }
  
  public ParamGroup dup() {
    // name and nesting must be non-null here, since new String rejects null.
    ParamGroup ret = new ParamGroup(new String(name), 
                                    new String(nesting));
    ret.params = new HashMap();
    // The new map holds the same Param objects, so editing a Param's value shows in both groups,
    // but adding entries to one does not affect the other.
    ret.params.putAll(params);
    return ret;
  }
  
  public ParamGroup(String name) {
    params = new HashMap();
    this.name = name;
    this.nesting = "";
  }
  
  public ParamGroup(String name, String nesting) {
    params = new HashMap();
    this.name = name;
    this.nesting = nesting;
  }
  
  public ParamGroup(ParamGroup p) {
    this.name = p.name;
    this.nesting = p.nesting;
    // Shares the source's map, so params added to either group appear in both.
    this.params = p.params;
  }

}
