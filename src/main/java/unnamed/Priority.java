package unnamed;

/**
 * Priorities used for organizing events by their importance.
 */
public enum Priority {

  /**
   * No factory method in PrioritizedEvent creates events with this priority.
   */
  DEFAULT,

  VERY_LOW,

  HIGHEST
}
