/*
 * Turns join query XML into a JoinQuery. The root's children may be selectColumns, whose Column
 * children become selected columns, and joins, which holds a startingDataSet and a sequence of
 * join elements, each with a type, a dataSet and an on element of conditions. Element names are
 * matched without regard to case, after any namespace prefix is stripped. Once the whole tree is
 * read, populateSelectedColumns routes every selected and condition column to the left or right
 * side of the join clauses, so it must run after both sections are parsed.
 */
package com.obvivio.birt.data.deriveddataset.join.parser;

import com.obvivio.birt.data.deriveddataset.join.i18n.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.birt.data.engine.core.DataException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JoinQueryTextParser {
	/**
	 * Separates the data set from the column in a column reference such as "orders::id".
	 */
	public static final String COLUMN_SEPERATOR = "::";
	public static final String STRING_FULL_JOIN = "fullOuter";
	public static final String STRING_LEFT_JOIN = "leftOuter";
	public static final String STRING_RIGHT_JOIN = "rightOuter";
	public static final String STRING_INNER_JOIN = "inner";
	public static final String STRING_SIDEBYSIDE_JOIN = "sideBySide";
	/**
	 * Join type codes stored in JoinClause; the two getJoinType methods map them to and from the
	 * text of the type element.
	 */
	public static final int FULL_JOIN = 0;
	public static final int LEFT_JOIN = 1;
	public static final int RIGHT_JOIN = 2;
	public static final int INNER_JOIN = 3;
	public static final int SIDEBYSIDE_JOIN = 4;
	private static final String ELEMENT_SELECTCOLUMNS = "selectColumns";
	private static final String ELEMENT_ON = "on";
	private static final String ELEMENT_CONDITION = "condition";
	private static final String ELEMENT_OPERATOR = "operator";
	private static final String ELEMENT_LEFTCOLUMN = "leftColumn";
	private static final String ELEMENT_RIGHTCOLUMN = "rightColumn";
	private static final String ELEMENT_TYPE = "type";
	private static final String ELEMENT_DATA_SET = "dataSet";
	private static final String ELEMENT_STARTING_DATA_SET = "startingDataSet";
	private static final String ELEMENT_ALIAS = "alias";
	private static final String ELEMENT_JOINS = "joins";
	private static final String ELEMENT_JOIN = "join";
	private static final String ELEMENT_COLUMN = "Column";
	private static final String ELEMENT_NAME = "name";
	private static final String ELEMENT_INDEX = "Index";

	/**
	 * Null text throws a NullPointerException rather than a DataException. XML that fails to
	 * parse, or a parser that cannot be configured, is wrapped in a DataException with the parse
	 * error key.
	 */
	public static JoinQuery parse(String query) throws DataException {
		if (query == null) {
			throw new NullPointerException(Messages
					.getString("Query.queryTextIsNull"));
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		Document doc = null;
		// convert string to inputstream
		InputStream in = new ByteArrayInputStream(XMLParserUtil
				.getUTFByteArray(query));

		try {
			// reject DTDs so no external entities are resolved
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builder = dbf.newDocumentBuilder();
			doc = builder.parse(in);
			Element root = doc.getDocumentElement();
			return JoinQueryTextParser.parse(root);
		} catch (ParserConfigurationException e) {
			throw new DataException("data.derivedDataSet.JoinQueryTextParseError",e);
		} catch (SAXException e) {
			throw new DataException("data.derivedDataSet.JoinQueryTextParseError",e);
		} catch (IOException e) {
			throw new DataException("data.derivedDataSet.JoinQueryTextParseError",e);
		} finally {
			doc = null;
			builder = null;
			dbf = null;
		}
	}

	/**
	 * Reads each element child of the root in document order, skipping text and comment nodes; any
	 * element other than selectColumns or joins throws. Repeated sections accumulate, since every
	 * one adds to the same JoinQuery.
	 */
	private static JoinQuery parse(Element root) throws DataException {
		JoinQuery joinQuery = new JoinQuery();
		if (root == null) {
			throw new DataException("data.engine.WriteTempError");
		}

		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element element = (Element) child;
				if (ELEMENT_SELECTCOLUMNS
						.equalsIgnoreCase(getElementName(element.getTagName()))) {
					addSelectColumns(joinQuery, element);
				}
				else if( ELEMENT_JOINS
						.equalsIgnoreCase(getElementName(element.getTagName()) ))
				{
					parseJoins( joinQuery, element );
				}
				else
				{
					throw new DataException( "data.derivedDataSet.JoinQueryTextParseError",
							Messages.getFormattedString( "Query.ErrorElement",
									new String[]{getElementName( element.getTagName( ) )} ) );
				}
			}
		}
		
		// Runs only after the loop, so joins are all known when columns are routed, whether they
		// appear before or after selectColumns.
		populateSelectedColumns( joinQuery );	
		
		return joinQuery;
	}

	/**
	 * The alias wins when it is non-empty. DOM getAttribute returns an empty string for a missing
	 * attribute, so a data set without an alias falls back to its name: alias "" with name
	 * "orders" gives "orders".
	 */
	private static String getDataSetName(String alias, String dataSetName) {
		if (alias != null && alias.length() > 0) {
			return alias;
		}
		return dataSetName;
	}

	/**
	 * A starting data set column goes to the left side of every join. A column of join j's right
	 * data set goes to the right side of j and to the left side of every later join. With A joined
	 * to B and then to C, "B::x" goes to the right of join 0 and the left of join 1. Only the
	 * first matching join takes the column, and a column matching no data set, or with no data
	 * set prefix, throws.
	 */
	private static void populateSelectedColumns(JoinQuery joinQuery)
			throws DataException {
		String[] selectedColumns = getAllUsedColumns(joinQuery);
		JoinClause[] joins = joinQuery.getJoins();
		for (int i = 0; i < selectedColumns.length; i++) {
			boolean find = false;
			// Null when the column has no "::" prefix; such a column matches nothing in either
			// branch and throws below.
			String dataSetName = getDataSetName(selectedColumns[i]);
			// A starting data set column is added to the left side without an existence check, and
			// with no joins it is added nowhere and raises no error.
			if (dataSetName != null && dataSetName.equals(getDataSetName(joinQuery
					.getStartingDataSetAlias(), joinQuery.getStartingDataSetName()))) {
				for (int j = 0; j < joins.length; j++) {
					joins[j].addLeftSelectedColumn(selectedColumns[i]);
				}
			} else {
				for (int j = 0; dataSetName != null && j < joins.length; j++) {
					if (!dataSetName.equals(getDataSetName(joins[j]
							.getRightDataSetAlias(), joins[j]
							.getRightDataSetName()))) {
						continue;
					}
					find = true;
					joins[j].addRightSelectedColumn(selectedColumns[i]);
					for (int k = j + 1; k < joins.length; k++) {
						joins[k].addLeftSelectedColumn(selectedColumns[i]);
					}
					break;
				}
				if (!find) {
					throw new DataException("data.derivedDataSet.columnNotExist",
							new Object[] { selectedColumns[i] });
				}

			}
		}
	}

	/**
	 * Collects the selected columns, then each join's condition columns in join order, left before
	 * right, dropping duplicates. For selected "A::id" and a condition A::id eq B::aid, the result
	 * is A::id, B::aid, so condition columns reach the joins even when they are not selected.
	 */
	private static String[] getAllUsedColumns(JoinQuery joinQuery) {
		String[] selectedColumns = joinQuery.getSelectedColumns();
		List<String> usedColumns = new ArrayList<String>();
		
		for (int i = 0; i < selectedColumns.length; i++) {
			addDisticntValue(usedColumns, selectedColumns[i]);
		}
		
		for (int i = 0; i < joinQuery.getJoins().length; i++) {
			Condition[] conditions = joinQuery.getJoins()[i].getConditions();
			for (int j = 0; j < conditions.length; j++) {
				addDisticntValue(usedColumns, conditions[j].getLeftColumnName());
				addDisticntValue(usedColumns, conditions[j].getRightColumnName());
			}
		}
		
		return usedColumns.toArray(new String[0]);
	}

	/**
	 * Skips null and empty values, and finds duplicates by exact, case-sensitive equality with a
	 * linear scan.
	 */
	private static void addDisticntValue(List<String> stringList,
			String stringValue) {
		if (stringValue == null || stringValue.length() == 0) {
			return;
		}

		for (int i = 0; i < stringList.size(); i++) {
			if (stringValue.equals(stringList.get(i))) {
				return;
			}
		}
		stringList.add(stringValue);
	}

	/**
	 * Every element child of on must be a condition, or the parse fails. Each condition goes
	 * through JoinClause.addCondition, which moves equalities to the front.
	 */
	private static void addConditions(JoinClause joinClause, Element conditions)
			throws DataException {
		NodeList children = conditions.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element element = (Element) child;

				if (!ELEMENT_CONDITION.equalsIgnoreCase(getElementName(element
						.getTagName()))) {
					throw new DataException(
							"data.derivedDataSet.JoinQueryTextParseError", Messages
									.getFormattedString("Query.ErrorElement",
											new String[] { getElementName(element
													.getTagName()) }));
				} else {
					joinClause.addCondition(parseCondition(element));
				}

			}
		}
	}

	/**
	 * A child that is missing leaves its default: a null column name, or operator 0, which is
	 * equality. Operator text that is not recognised throws, as does any other child element.
	 */
	private static Condition parseCondition(Element condition)
			throws DataException {
		Condition conditin = new Condition();
		NodeList children = condition.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element element = (Element) child;

				if (ELEMENT_OPERATOR.equalsIgnoreCase(getElementName(element
						.getTagName()))) {
					// The text content is matched exactly, so surrounding whitespace such as " eq
					// " makes the operator unknown and throws.
					conditin.setOperator(Condition.getOperatorCode(element.getTextContent()));
					if (conditin.getOperator() == -1) {
						throw new DataException(
								"data.derivedDataSet.JoinQueryTextParseError", Messages
										.getFormattedString("Query.ErrorOperator",
												new String[] { element.getTextContent() }));
					}
				} else if (ELEMENT_LEFTCOLUMN
						.equalsIgnoreCase(getElementName(element.getTagName()))) {
					conditin.setLeftColumnName(element.getTextContent());
				} else if (ELEMENT_RIGHTCOLUMN.equalsIgnoreCase(getElementName(element
						.getTagName()))) {
					conditin.setRightColumnName(element.getTextContent());
				}
				else
				{
					throw new DataException(
							"data.derivedDataSet.JoinQueryTextParseError", Messages
									.getFormattedString("Query.ErrorElement",
											new String[] { getElementName(element
													.getTagName()) }));
				}
			}
		}
		return conditin;
	}

	/**
	 * Only Column children count, and unknown children are ignored here rather than rejected.
	 * Empty text is stored here and dropped later by getAllUsedColumns.
	 */
	private static void addSelectColumns(JoinQuery joinQuery, Element selectColumns) throws DataException {
		NodeList children = selectColumns.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element element = (Element) child;

				if (ELEMENT_COLUMN.equalsIgnoreCase(getElementName(element
						.getTagName()))) {
					joinQuery.addSelectedColumn(element.getTextContent());
				}
			}
		}
	}

	/**
	 * A repeated startingDataSet overwrites the earlier one, and elements other than
	 * startingDataSet and join are ignored. Missing name, Index or alias attributes become empty
	 * strings.
	 */
	private static void parseJoins(JoinQuery joinQuery, Element joins) throws DataException {
		NodeList children = joins.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element element = (Element) child;

				if (ELEMENT_STARTING_DATA_SET.equalsIgnoreCase(getElementName(element
						.getTagName()))) {
					joinQuery.setStartingDataSetName(element.getAttribute(ELEMENT_NAME));
					joinQuery.setIndex( element.getAttribute(ELEMENT_INDEX));
					joinQuery.setDataSetAlias(element.getAttribute(ELEMENT_ALIAS));
				}
				else if(ELEMENT_JOIN.equalsIgnoreCase(getElementName(element
						.getTagName( ) ) ))
				{
					JoinClause join = parseJoin(element);
					joinQuery.addJoinClause(join);
				}
			}
		}
	}

	/**
	 * Without a type element the join type stays 0, which is FULL_JOIN, while a type element with
	 * empty text throws. Several on elements add to one condition list, and unknown children are
	 * ignored.
	 */
	private static JoinClause parseJoin(Element join) throws DataException {
		JoinClause joinClause = new JoinClause();
		NodeList children = join.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				Element element = (Element) child;

				if (ELEMENT_TYPE.equalsIgnoreCase(getElementName(element
						.getTagName()))) {
					joinClause.setJoinType(getJoinType(element.getTextContent()));
				} else if (ELEMENT_DATA_SET.equalsIgnoreCase(getElementName(element
						.getTagName()))) {
					joinClause.setRightDataSetName(element.getAttribute(ELEMENT_NAME));
					joinClause.setRightIndexe(element.getAttribute(ELEMENT_INDEX));
					joinClause.setRightDataSetAlias(element.getAttribute(ELEMENT_ALIAS));
				} else if (ELEMENT_ON.equalsIgnoreCase(getElementName(element
						.getTagName()))) {
					addConditions(joinClause, element);
				}

			}
		}
		return joinClause;
	}

	/**
	 * Returns null for a code it does not know, such as 7.
	 */
	public static String getJoinType(int typeCode) throws DataException {
		switch (typeCode) {
		case FULL_JOIN:
			return STRING_FULL_JOIN;
		case LEFT_JOIN:
			return STRING_LEFT_JOIN;
		case RIGHT_JOIN:
			return STRING_RIGHT_JOIN;
		case INNER_JOIN:
			return STRING_INNER_JOIN;
		case SIDEBYSIDE_JOIN:
			return STRING_SIDEBYSIDE_JOIN;
		default:
			return null;
		}
	}

	/**
	 * Unlike operator text, join type text is matched without regard to case, so "INNER" gives
	 * INNER_JOIN. Empty text throws the missing element error, and unknown text throws the join
	 * type error.
	 */
	private static int getJoinType(String type) throws DataException {
		if (type == null || type.length() == 0) {
			throw new DataException("data.derivedDataSet.JoinQueryTextParseError",
					Messages.getFormattedString("Query.MissElement",
							new String[] { ELEMENT_TYPE }));
		}

		if (type.equalsIgnoreCase(STRING_FULL_JOIN)) {
			return FULL_JOIN;
		} else if (type.equalsIgnoreCase(STRING_LEFT_JOIN)) {
			return LEFT_JOIN;
		} else if (type.equalsIgnoreCase(STRING_RIGHT_JOIN)) {
			return RIGHT_JOIN;
		} else if (type.equalsIgnoreCase(STRING_INNER_JOIN)) {
			return INNER_JOIN;
		} else if (type.equalsIgnoreCase(STRING_SIDEBYSIDE_JOIN)) {
			return SIDEBYSIDE_JOIN;
		} else {
			throw new DataException("data.derivedDataSet.JoinQueryTextParseError",
					Messages.getFormattedString("Query.ErrorJoinType",
							new String[] { type }));
		}
	}

	/**
	 * Returns the part after the last colon, so "q:join" gives "join", and an unprefixed name
	 * comes back unchanged; null stays null.
	 */
	private static String getElementName(String name)
	{
		if(name == null)
		{
			return null;
		}
		String[] splits = name.split(":");
		if(splits.length > 0)
		{
			return splits[splits.length - 1];
		}
		return splits[0];
	}
	
	/**
	 * Returns the text before the first "::", so "orders::id" gives "orders" and "a::b::c" gives
	 * "a"; a name without the separator gives null.
	 */
	public static String getDataSetName(String name)
	{
		if(name == null)
		{
			return null;
		}
		String[] splits = name.split(COLUMN_SEPERATOR);
		if(splits.length > 1)
		{
			return splits[0];
		}
		return null;
	}
}
