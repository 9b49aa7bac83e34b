/*
 * Supplies report jobs with the orders to report on, a data service, users, the selected from and
 * to dates, and hour-filter settings.
 */
package com.zaldevik.fx.app.api.reports;

import com.zaldevik.bl.beans.Order;
import com.zaldevik.bl.beans.User;
import com.zaldevik.bl.service.DataService;

import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public interface ReportSource
{
    Collection<Order> getFilteredOrders(boolean flag);

    DataService getDataService();

    List<User> getUsers();

    Date getFromDate();

    Date getToDate();

    boolean isHourFilterMode();

    GregorianCalendar getHourStart();

    GregorianCalendar getHourEnd();
}
