package com.project.xenotictracker.model;

/**
 * Answer of /api/newTicket and /api/replyTicket: {"ticket": {"pkId": .., "ticketId": .., ...}}.
 * The message object carries its id as "pkId" (the list items of getTicketDetail use "id").
 */
public class TicketResponseModel {
    private Ticket ticket;

    public Ticket getTicket() {
        return ticket;
    }

    public static class Ticket extends TicketListDetail {
        private Integer pkId;

        public Integer getPkId() {
            return pkId;
        }
    }
}
