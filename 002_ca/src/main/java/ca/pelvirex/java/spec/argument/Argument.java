/*
 * Argument describes one named argument: its aliases, description, declared type, default value,
 * required and unary flags, and an optional list of allowed choices. The full constructor derives
 * the collection and simple-type flags from the type, and for an enum type it records each
 * constant's string form as a restriction. Values are resolved against an ArgumentContext by
 * _getValue, which prefers a provided value, falls back to the default, enforces the required flag
 * and then checks choices; every value accessor goes through it. toString and toBriefString render
 * help text, and the XML annotations mark which fields are attributes and route the type through
 * its string accessors.
 */
package ca.pelvirex.java.spec.argument;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeName;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.reflect.ReflectionCache;
import ca.pelvirex.java.util.TextUtil;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public class Argument {

	/**
	 * The first entry is the primary name used by getPrimaryName, toBriefString and getHelp, so an
	 * empty list makes those calls fail with an index error.
	 */
	@XMLNodeName("name")
	private List<String> names = new ArrayList<String>();

	private String description;

	private Object instanceValue;

	@XMLNodeType("attribute")
	boolean required = true;

	@XMLNodeType("attribute")
	boolean unary = false;

	@GetMethod("getTypeAsString")
	@SetMethod("setTypeAsString")
	private Class<?> type;

	private String displayName;

	private boolean isCollection = false;

	private Class<?> containedClass;
	
	private List<Object> restrictions = null;

	@XMLNodeType("attribute")
	private Integer length;
	
	@XMLNodeType("attribute")
	private Boolean isPassword;
	
	private List<AnnotationPair> annotations;
	
	@XMLNodeType("attribute")
	private boolean isSimple;
	
	/**
	 * When non-empty, _getValue rejects any value whose string form is not listed; this list is
	 * separate from restrictions.
	 */
	private final List<String> choices;

	/**
	 * Leaves names empty, type null and every flag at its field default.
	 */
	protected Argument() {
		choices = new ArrayList<String>();
	}

	@SuppressWarnings("unchecked")
	public Argument(String names[], String description, String defaultValue, Class<?> type) {
		// The default is stored as the raw String, not converted to the declared type.
		this(names, description, type);
		instanceValue = defaultValue;
	}

	@SuppressWarnings("unchecked")
	public Argument(String names[], String description, Class<?> type) {
		choices = new ArrayList<String>();
		this.names = TextUtil.arrayToList(names);
		this.description = description;
		this.type = type;
		if (type != null) {
			// Computed once here; later changes to type through setTypeAsString or setIsUnary do
			// not recompute this flag or isSimple.
			isCollection = (ReflectionCache.getCache(type)).eventuallyImplements(Collection.class);
		}

		if (type != null && type.isEnum()) {
			// EnumSet.allOf yields the constants in declaration order, so an enum {A, B} adds the
			// restrictions "A" then "B" via toString.
			Object[] vals = EnumSet.allOf((Class<Enum>) type).toArray();
			for (int v = 0; v < vals.length; v++) {
				addRestriction("" + vals[v]);
			}
		}
		isSimple = isSimpleType();
	}
	
	protected void addRestriction(Object obj) {
		// The list is created lazily and stays null until the first restriction is added.
		if (restrictions == null) {
			restrictions = new ArrayList<Object>();
		}
		restrictions.add(obj);
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return this.displayName;
	}

	/**
	 * @param displayName
	 *            the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	private String getTypeAsString() {
		return (type == null) ? null : type.getName();
	}

	public String getDescription() {
		return description;
	}

	private void setTypeAsString(String typeName) throws ClassNotFoundException {
		type = Class.forName(typeName);
	}

	public Class<?> getType() {
		return type;
	}

	public Argument setInstanceValue(Object value) {
		this.instanceValue = value;
		return this;
	}

	public Argument setIsOptional() {
		this.required = false;
		return this;
	}

	/**
	 * A unary argument is a boolean flag with no value, so it is also made optional;
	 * setIsSingleton is the same call.
	 */
	public Argument setIsUnary() {
		this.unary = true;
		this.type = boolean.class;
		setIsOptional();
		return this;
	}

	public Argument setIsSingleton() {
		return setIsUnary();
	}

	public boolean isProvided(ArgumentContext ctx) {
		// True when a default exists even if nothing was supplied; choices are not checked here.
		return ctx.wasProvided(this) || instanceValue != null;
	}

	private Object _getValue(ArgumentContext ctx) throws IllegalArgumentException {
		Object val = null;
		if (ctx.wasProvided(this)) {
			// For an array value only the first element is used, so ["x","y"] yields "x" and an
			// empty array yields null.
			if (ctx.getArgCtx(this).value != null && ctx.getArgCtx(this).value.getClass().isArray()) {
				Object[] ary = (Object[]) ctx.getArgCtx(this).value;
				if (ary.length == 0) {
					val = null;
				} else {
					val = ary[0];
				}
			} else {
				val = ctx.getArgCtx(this).value;
			}
		} else if (instanceValue != null) {
			val = instanceValue;
		}
		// This runs after the default fallback, so a required argument with a default never throws
		// here.
		if (required && val == null) {
			throw new IllegalArgumentException("Expected value for:" + this);
		}
		
		if (!choices.isEmpty()) {
			// Then we need to check the choices.
			if (!(choices.contains("" + val))) {
				String choiceStr = "";
				for (String choice : choices) {
					if (choiceStr.length() > 0) {
						choiceStr += ",";
					}
					choiceStr += choice;
				}
				throw new IllegalArgumentException("Expected argument " + this.getPrimaryName() + " to be one of ["+choiceStr+"], but was given: " + val);
			}
		}
		
		return val;
	}

	public Object getValue(ArgumentContext ctx) throws IllegalArgumentException {
		return _getValue(ctx);
	}

	public String getValueAsString(ArgumentContext ctx) throws IllegalArgumentException {
		Object val = _getValue(ctx);
		if (val == null)
			return null;
		return "" + val;
	}

	public String[] getValueAsStrings(ArgumentContext ctx) throws ArgumentException {
		Object val = _getValue(ctx);
		if (val == null) {
			return null;
		}
		// Splits on every comma without trimming, so "a, b" gives ["a", " b"].
		return ("" + val).split(",");
	}

	public String toBriefString() {
		String briefStr = "";
		// Angle brackets mark a required argument with no default and square brackets everything
		// else; for example, a required non-unary "-f" gives "<-f val>".
		if (required && instanceValue == null) {
			briefStr += "<" + names.get(0) + ((unary) ? "" : " val") + ">";
		} else {
			briefStr += "[" + names.get(0) + ((unary) ? "" : " val") + "]";
		}
		return briefStr;
	}

	@Override
	public String toString() {
		String namesStr = TextUtil.toCSVString(names);
		String str = "  " + namesStr + ": " + ((description != null) ? " " + description : "");
		// The base class returns an empty type name, so a required argument "-f" described as
		// "desc" with no default renders as "  -f:  desc (REQUIRED)".
		String spec = getTypeName();
		if (!unary) {
			if (instanceValue != null) {
				spec += (spec == "") ? "" : ",";
				spec += "default: " + instanceValue;
			} else if (required) {
				spec += (spec == "") ? "" : ",";
				spec += "REQUIRED";
			}
			if (!choices.isEmpty()) {
				spec += ", one of [" + TextUtil.listToCSV(choices)+"]";
			}
		}
		return str + ((spec != "") ? " (" + spec + ")" : "");
	}

	protected String getTypeName() {
		return "";
	}

	public List<String> getNames() {
		return names;
	}

	public boolean isUnary() {
		return unary;
	}

	public boolean isSingleton() {
		return unary;
	}

	public boolean isRequired() {
		return required;
	}

	public String getPrimaryName() {
		return names.get(0);
	}

	public boolean hasDefaultValue() {
		return instanceValue != null;
	}

	public boolean isSimpleType() {
		return isSimpleType(getType());
	}

	public static boolean isSimpleType(Class<?> type) {
		// A null type counts as simple.
		if (type == null)
			return true;
		return type.equals(String.class) || type.equals(int.class) || type.equals(Integer.class) ||
				type.equals(long.class) || type.equals(Long.class) ||
				type.equals(boolean.class) || type.equals(Boolean.class) ||
				type.equals(double.class) || type.equals(Double.class) ||
				type.isEnum();
	}

	public boolean isCollection() {
		return isCollection;
	}

	public Argument setContainedClass(Class<?> genType) {
		this.containedClass = genType;
		return this;
	}

	public Class<?> getContainedClass() {
		return containedClass;
	}

	public Argument setLength(int len) {
		this.length = len;
		return this;
	}

	public Argument setIsPassword() {
		isPassword = true;
		return this;
	}

	public void setAnnotations(Annotation[] annotations) {
		this.annotations = AnnotationPair.getPairs(annotations);
	}

	public String getStringValue(ArgumentContext ctx) {
		return getValueAsString(ctx);
	}

	public String[] getStringValues(ArgumentContext ctx) throws ArgumentException {
		return getValueAsStrings(ctx);
	}

	public Object getInstanceValue() {
		return instanceValue;
	}

	public String getHelp() {
		return getPrimaryName() + ": " + getDescription();
	}

	public void addChoice(String aChoice) {
		this.choices.add(aChoice);
	}
}
