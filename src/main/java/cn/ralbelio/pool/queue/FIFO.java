package cn.ralbelio.pool.queue;

import cn.ralbelio.pool.util.POJOUtil;

import java.util.List;
import java.util.Vector;

/**
 * The Vector synchronizes each single call; pop holds the Vector's lock over its get and remove,
 * so two threads never take the same head.
 */
public class FIFO {

	private List queue = new Vector();

	/**
	 * Returns the live list, so changes made through it change the queue.
	 */
	public List getQueue() {
		return queue;
	}

	public static void main(String[] args) {
		FIFO s = new FIFO();
		s.push("1");
		s.push("2");
		s.push("3");
		s.push("4");

		Object o = null;
		for (int i = 0; i < 65535; i++) {
			o = s.pop();
			s.push(o);
			System.out.println(o);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 将元素加入队列末尾
	 * @param item
	 */
	public void push(Object item) {
		queue.add(item);
	}

	/**
	 * 移除队列头部的对象，并作为此函数的值返回该对象。
	 * 
	 * @return 队列头部的对象，队列为空时返回null
	 */
	public Object pop() {
		// An empty queue yields null, so a stored null item cannot be told apart from an empty
		// queue.
		synchronized (queue) {
			if (queue.isEmpty())
				return null;
			Object obj = queue.get(0);
			queue.remove(0);
			return obj;
		}
	}

	/**
	 * 返回大小
	 */
	public int getSize() {
		return queue.size();
	}

	/**
	 * 清空
	 */
	public void clear() {
		queue.clear();
	}

	/**
	 * 判断是否包含元素
	 * @param o
	 */
	public boolean contains(Object o) {
		return queue.contains(o);
	}

	/**
	 * 转换成字符串
	 */
	public String toString() {
		return POJOUtil.pojoToString(this);
	}
}
