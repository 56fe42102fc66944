package org.fenvavia.seal;

/**
 * ClassName: DataSource <br/>
 * Function: 需要电子签章的数据源. <br/>
 */
public interface DataSource {

	/**
	 * 方法getOriginalData. <br/>
	 * 返回需要电子签章的数据. <br/>
	 *
	 * @return the orignal data
	 */
	String getOriginalData();
}
