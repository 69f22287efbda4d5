package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;

import java.util.List;

/**
 * Local data access for calendars and their events. Ids are passed and returned as Long.
 */
public interface CalendarDao {
	
	/**
	 * 获得数据库版本
	 * @return
	 */
	public abstract int checkBuildVersion();
	
	/**
	 * 查询事件列表
	 * @return
	 */
	public abstract List<Event> queryEvents();
	
	/**
	 * 根据日历ID查询事件列表
	 * @param calendarId
	 * @return
	 */
	public abstract List<Event> queryEventsByCalendarId(Long calendarId);
	
	/**
	 * 根据ID查询事件
	 * @param id
	 * @return
	 */
	public abstract Event queryEventById(Long id);
	
	/**
	 * 添加事件
	 * @param event
	 * @return
	 * @throws Exception
	 */
	public abstract Long insertEvent(Event event) throws Exception;
	
	/**
	 * 批量添加事件
	 * @param events
	 * @throws Exception
	 */
	public abstract void insertEvents(List<Event> events) throws Exception;
	
	/*
	 * 更新事件
	 */
	public abstract Long updateEvent(Event event) throws Exception;

	/**
	 * Unlike insertEvent and updateEvent, this declares no checked exception.
	 */
	public abstract void deleteEventById(Long id);
	
	/**
	 * 查询日历列表
	 * @return
	 */
	public abstract List<Calendar> queryCalendars();
	
	/**
	 * 根据ID查询日历
	 * @param id
	 * @return
	 */
	public abstract Calendar queryCalendarById(Long id);
	
	/**
	 * 添加日历
	 * @param calendar
	 * @return
	 * @throws Exception
	 */
	public abstract Long insertCalendar(Calendar calendar) throws Exception;
	
	/**
	 * 更新日历
	 * @param calendar
	 * @return
	 */
	Long updateCalendar(Calendar calendar);

	/**
	 * 删除日历
	 * @param id
	 */
	public abstract void deleteCalendarById(Long id);

	/**
	 * 获取事件数目
	 * @return
	 */
	public abstract int getEventCount();
}
