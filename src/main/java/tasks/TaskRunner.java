package tasks;

/**
 * Contract for executing a Task and returning the value its call() yields.
 */
public interface TaskRunner {

    <Result> Result submit(TaskRunner.Task<Result> task);

    interface Task<Result> {
        Result call();
    }

}
