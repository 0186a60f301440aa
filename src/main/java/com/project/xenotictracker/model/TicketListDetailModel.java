package com.project.xenotictracker.model;

import java.util.List;

/**
 * Answer of /api/getTicketDetail: {"tickets": [ ...messages, oldest first... ]}.
 */
public class TicketListDetailModel {
    private List<TicketListDetail> tickets;

    public List<TicketListDetail> getTickets() {
        return tickets;
    }
}
