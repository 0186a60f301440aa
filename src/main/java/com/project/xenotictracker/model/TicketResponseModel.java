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

    public static class Ticket {
        private Integer pkId;
        private Integer ticketId;
        private Integer replyId;
        private Integer sender;
        private Integer receipt;
        private Integer isSupport;
        private Integer statusId;
        private String subject;
        private String message;
        private Integer priority;
        private Integer replyFromAdmin;
        private Integer isDelete;
        private Integer isEdit;
        private Integer isRead;
        private String created_at;
        private String updated_at;

        public Integer getPkId() {
            return pkId;
        }

        public Integer getTicketId() {
            return ticketId;
        }

        public Integer getReplyId() {
            return replyId;
        }

        public Integer getSender() {
            return sender;
        }

        public Integer getReceipt() {
            return receipt;
        }

        public Integer getIsSupport() {
            return isSupport;
        }

        public Integer getStatusId() {
            return statusId;
        }

        public String getSubject() {
            return subject;
        }

        public String getMessage() {
            return message;
        }

        public Integer getPriority() {
            return priority;
        }

        public Integer getReplyFromAdmin() {
            return replyFromAdmin;
        }

        public Integer getIsDelete() {
            return isDelete;
        }

        public Integer getIsEdit() {
            return isEdit;
        }

        public Integer getIsRead() {
            return isRead;
        }

        public String getCreated_at() {
            return created_at;
        }

        public String getUpdated_at() {
            return updated_at;
        }
    }
}
